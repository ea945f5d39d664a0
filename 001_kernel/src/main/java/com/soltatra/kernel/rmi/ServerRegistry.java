package com.soltatra.kernel.rmi;

import com.soltatra.kernel.util.Dbg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

/**
 * The ServerRegistry maintains a collection of services and associated interface
 * classes.  Other modules can fetch services from the ServerRegistry portably.
 */
public class ServerRegistry {

  /**
   * If true, then cached proxies will not be used and will instead be returned 
   * fresh on each lookup.
   */
  private static final boolean NO_CACHE = Boolean.getBoolean("tw.registry.noCache");
  
  /**
   * Singleton instance.
   */
  private static final ServerRegistry sm_instance = new ServerRegistry();
  
  /**
   * Gets the singleton ServerRegistry instance.  This will never return null.
   * @returns  The ServerRegistry.
   */
  public static ServerRegistry getInstance() {
    return sm_instance;
  }

  private ServerRegistry() {
    // Required to create singleton.
  }

  /**
   * The services we manage mapped as:
   * interface : service, or a weak reference to its proxy
   */
  private Map m_serviceByInterface = new HashMap();

  /**
   * A reference to the registry we will loook up services in. This is fetched
   * once the first service is registered or requested.
   */
  private static Registry sm_registry;


  /**
   * Locates a service based on its interface class.  
   *
   * If the service is in the cache, then a cached proxy is returned.
   * Otherwise, a proxied reference is obtained for the service and the
   * created proxy is cached for later lookups.
   *
   * @param type   The interface class of the service to get.
   * @returns  The service.
   * @exception If the underlying registry lookup generates an exception, that
                exception is rethrown here as a RemoteException.
   */
  public synchronized Object getService(final Class type) throws RemoteException {
    // First check the cache:
    try {
      // Values are either a locally registered Remote service or a WeakReference to a proxy. The
      // Remote check must come before the cast to Reference.
      final Object serviceRef = m_serviceByInterface.get(type);
      if(serviceRef != null) {
        // locally registered services are stored directly, cached proxies weakly:
        if(serviceRef instanceof Remote) {
          // Locally registered services are returned directly, without the retrying proxy.
          return serviceRef;
        }
        // A weakly held proxy is collected once no caller holds it. The next lookup then builds a
        // new proxy with a fresh registry lookup.
        Object service = ((Reference)serviceRef).get();
        if(service != null) {
          return service;
        }
        // The cached proxy may have been collected, so continue onward
      }

      // If we're testing, throw an exception:
      if(Dbg.TESTING) {
        // NotBoundException is not a RemoteException, so it reaches the caller wrapped by the
        // generic handler below.
        throw new NotBoundException("Service not bound: " + type.getName());
      }
    
      // Not in cache, create a smart proxy for the named service:
      SmartHandler handler = new SmartHandler(type);
      // The lookup happens here, before any call, so an unbound service fails now. It fails after
      // four attempts, about 1.5 s.
      handler.reloadWrapped();

      // type must be an interface, or newProxyInstance throws IllegalArgumentException, which is
      // rethrown as a RemoteException.
      Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler);

      // With NO_CACHE, set only as a JVM system property, every getService builds a new proxy and
      // does its own registry lookup.
      if(!NO_CACHE) {
        // Cache for later lookups:
        m_serviceByInterface.put(type, new WeakReference(service));
      }

      return service;
    } catch(RemoteException e) {
      // RemoteExceptions pass through unchanged. Anything else is wrapped and keeps its cause.
      throw e;
    } catch(Exception e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Register a service with the given class as the interface for that service
   * in the registry.
   *
   * @param type    The interface class to register.
   * @param service The service to register.
   */
  public synchronized void register(final Class type, final Remote service) throws RemoteException {
    // While testing, services live only in the local map and no registry is contacted.
    if (!Dbg.TESTING) {
      try {
        // The binding name is the interface's fully qualified name, which is also what getWrapped
        // looks up. rebind replaces any earlier binding of that name.
        getRegistry().rebind(type.getName(), service);
      } catch (UnknownHostException e) {
        throw new RuntimeException("The value of tw.server.host is set to a hostname that cannot be resolved: " + RemoteUtils.getServerHostname(), e);
      }
    }
    // The local entry is written only after the remote bind succeeded. It replaces any cached
    // proxy, so later lookups return this service directly.
    m_serviceByInterface.put(type, service);
  }

  /**
   * Unregister a service with the given class from the registry.
   *
   * @param type    The interface class to unregister.
   */
  public synchronized void unregister(final Class type) throws RemoteException {
    if (!Dbg.TESTING) {
      try {
        // A RemoteException other than NotBoundException propagates and leaves the local entry in
        // place.
        getRegistry().unbind(type.getName());
      } catch (NotBoundException e) {
        // That name wasn't registered in the registry; no
        // big deal, just ignore it.
      }
    }
    m_serviceByInterface.remove(type);
  }

  /**
   * Gets a reference to the registry.
   * @returns The registry.
   */
  private static synchronized Registry getRegistry() throws RemoteException {
    // Guarded by the class lock, not the instance lock. It is resolved once and kept, and a
    // failure leaves it null so the next call retries.
    if(sm_registry == null) {
      sm_registry = RemoteUtils.getServerRegistry();
    }
    return sm_registry;
  }

  /**
   * A smart proxy InvocationHandler, which hanles exceptions from an RMI 
   * reference of the existing service and replaces it as necessary.
   *
   * When a method is invoked, our handler calls the private
   * invokeMethod().  If an exception is thrown, a refresh of the
   * reference from the server registry is attempted, and for retryable
   * exceptions the call is made once more.  If this second attempt at accessing
   * the service generates an exception, then the exception is thrown.
   */
  private static class SmartHandler implements InvocationHandler {
    /**
     * m_wrapped is guarded by this handler's monitor.
     */
    private Class m_type;
    private Object m_wrapped;

  
    /**
     * Creates a new SmartHandler for the provided service type.
     * The wrapped reference is obtained by reloadWrapped().
     *
     * @param   type   The interface class of the service to lookup.
     */
    public SmartHandler(final Class type) throws RemoteException {
      m_type = type;
    }

    /**
     * Invokes the method on the wrapped object, and throws any
     * exceptions discovered, except in the case of exceptions
     * which warrent a retry of the operation.
     *
     * @param proxy  The proxied object on which the method was called.
     * @param method The method which was invoked.
     * @param args   The arguements passed into the method call.
     * @throws Any exception thrown by the invocation will be thrown by
     *         this method.
     */
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      // Calls to equals, hashCode and toString on the proxy are dispatched here too, and go to the
      // remote reference.
      return invokeMethod(method, args, true);
    }

    /**
     * Invokes the method on the wrapped object, and throws any
     * exceptions discovered, except in the case of exceptions
     * which warrent a retry of the operation.
     *
     * @param method       The method which was invoked.
     * @param args         The arguements passed into the method call.
     * @param canTryAgain  If true, a failure reloads the wrapped object and,
     *                     for retryable exceptions, the operation is retried once.
     * @throws Any exception thrown by the invocation will be thrown by
     *         this method, unwrapped from InvocationTargetException.
     */
    private Object invokeMethod(final Method method, final Object[] args, final boolean canTryAgain) throws Throwable {
      try {
        final Object wrapped;
        // The reference is copied under the lock so a concurrent reload cannot swap it mid-call.
        // The call itself runs outside the lock so concurrent calls are not serialised.
        synchronized (this) {
          wrapped = m_wrapped;
        }
        return method.invoke(wrapped, args);
      } catch (final Throwable e) {
        Throwable realThrowable = e;
        // Unwrapping lets the caller see the service's own exception. Other reflection failures
        // are thrown as they are.
        if(e instanceof InvocationTargetException && e.getCause() != null) {
          realThrowable = e.getCause();
        }

        if(canTryAgain) {
          // Any first-attempt failure triggers a reload, including application exceptions thrown
          // by the service. If the reload itself fails, its RemoteException replaces the original
          // exception.
          reloadWrapped();
        }

        if (canTryAgain && shouldRetryOn(realThrowable)) {
          // The second attempt passes false, so there are at most two invocations and no reload
          // after the second failure.
          return invokeMethod(method, args, false);
        }

        throw realThrowable;
      }
    }

    private synchronized void reloadWrapped() throws RemoteException {
      try {
        // i runs from 0 to 3: four attempts with three 500 ms pauses, about 1.5 s, before the last
        // exception is rethrown. Errors propagate at once.
        for(int i = 0; true; i++) {
          try {
            m_wrapped = getWrapped();
            break;
          } catch(RemoteException e) {
            if(i == 3) {
              throw e;
            }
          } catch(RuntimeException e) {
            if (i == 3) {
              throw e;
            }
          }
          Thread.sleep(500);
        }
      } catch(InterruptedException e) {
        // Threads will be interrupted when the JVM is shutting done,
        // so we don't need to actually log it:
        System.err.println("ServerRegistry: Thread interrupted, could not get wrapped object of type " + m_type); 
        // Restoring the interrupt flag keeps it visible to callers. m_wrapped keeps its previous
        // value, which is null on the first load.
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Gets an RMI reference to the proxied object.
     */
    private Remote getWrapped() throws RemoteException {
      try {
        return getRegistry().lookup(m_type.getName());
      } catch(Exception e) {
        // Wrapping NotBoundException as a RemoteException makes reloadWrapped retry it, so a
        // service that is bound late still gets four tries.
        throw new RemoteException(e.getMessage(), e);
      }
    }

    /*
     * Should the operation be retried on this exception?
     * Since the RMI client API often throws unmarshalling exceptions after
     * returning from the actual invocation at the server, these
     * exceptions are "semi-retryable". In general, retrying them on the client
     * silently will lead to unpredictable behavior, since it is impossible to
     * tell at the client if the "semi-completion" of the invocation was caused
     * by a client or server exception.  Thus, for bootstrapers which might
     * cause the JVM to shutdown, it is unpredictable if the first call which
     * generated this error was the one to shut down the JVM, and successive calls
     * are likely to not do what the caller expects.
     */
    private boolean shouldRetryOn(final Throwable e) {
      // An UnmarshalException is retried only when its message mentions "return header" and its
      // stack trace contains releaseOutputStream.
      if (e instanceof UnmarshalException) {
        if (e.getMessage().indexOf("return header") == -1) {
          return false;
        }
        final StringWriter swriter = new StringWriter();
        final PrintWriter pwriter = new PrintWriter(swriter);
        e.printStackTrace(pwriter);
        // Only retry when the failure came from releasing the output stream,
        // i.e. the connection was closed while the server was exiting.
        return (swriter.getBuffer().indexOf("releaseOutputStream") != -1);
      } else {
        // NoSuchObjectException and MarshalException are always retried, once, against the freshly
        // reloaded reference.
        return (e instanceof NoSuchObjectException || e instanceof MarshalException);
      }
    }
 }

}
