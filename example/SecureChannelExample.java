import com.soltatra.kernel.ext.security.crypto.SiteKeyEncryptor;
import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.rmi.RemoteUtils;
import com.soltatra.kernel.rmi.ServerRegistry;

import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The library's example, a caller's part in two modes (see README.md):
 * "console" installs the secure channel and registers a Greeter with the ServerRegistry, then serves
 * until its standard input ends; "agent" installs the channel (enrolling through the console's
 * sideband service on its first start), calls the console's Greeter, and encodes and decodes a
 * value with the site key.
 */
public class SecureChannelExample {

    public interface Greeter extends Remote {
        String greet(String name) throws RemoteException;
    }

    static class ConsoleGreeter extends UnicastRemoteObject implements Greeter {
        ConsoleGreeter() throws RemoteException {
        }

        public String greet(String name) {
            return "Hello " + name + ", from the console";
        }
    }

    public static void main(String[] args) throws Exception {
        // RMI resolves the Greeter of a remote reference through the context class loader
        Thread.currentThread().setContextClassLoader(SecureChannelExample.class.getClassLoader());
        CypherModuleAdapter.validateRMISetup();
        if (args.length > 0 && args[0].equals("console")) {
            ServerRegistry.getInstance().register(Greeter.class, new ConsoleGreeter());
            System.out.println("Console ready on port " + RemoteUtils.getLocalServicePort());
            System.in.transferTo(System.out);
            System.exit(0);
        }
        Greeter greeter = (Greeter) ServerRegistry.getInstance().getService(Greeter.class);
        System.out.println(greeter.greet("agent"));
        byte[] secret = SiteKeyEncryptor.encode("site secret".getBytes(StandardCharsets.UTF_8));
        System.out.println("Site key round trip: " + SiteKeyEncryptor.safeDecode(secret, "UTF-8"));
    }
}
