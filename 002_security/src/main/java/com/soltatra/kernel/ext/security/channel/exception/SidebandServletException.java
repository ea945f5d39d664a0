/*
 * Turns a failed HTTP exchange with the agent registration service into a GeneralSecurityException
 * with a readable message. A 404 maps to a fixed not-found message; other statuses use the
 * server's error body decoded as UTF-8. If reading the status or body fails, or there is no body,
 * the generic default message is used. The original exception stays as the cause.
 */
package com.soltatra.kernel.ext.security.channel.exception;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import org.bouncycastle.util.io.Streams;

public class SidebandServletException extends GeneralSecurityException {

    public static final String UTF_8 = "UTF-8";
    public static final int SC_NOT_FOUND = 404;
    public static final String DEFAULT_404_ERROR_MESSAGE = "The agent registration service was not found on the TE console. The TE console may be in an error state.";
    public static final String DEFAULT_ERROR_MESSAGE = "An error was encountered contacting the agent registration service on the TE console";

    /**
     * The message comes from the connection's response, so the connection must still be readable
     * when this is constructed.
     */
    public SidebandServletException(HttpURLConnection sidebandConnection, Exception cause) {
        super(SidebandServletException.errorString(sidebandConnection), cause);
    }

    public SidebandServletException(String msg) {
        super(msg);
    }

    private static String errorString(HttpURLConnection sidebandConnection) {
        // Every exception raised while inspecting the response ends in the generic message, so
        // building this exception never fails because of the connection.
        try {
            if(errorCodeFromServerIs404(sidebandConnection)) {
                return DEFAULT_404_ERROR_MESSAGE;
            } else {
                return errorStringFromServer(sidebandConnection);
            }
        } catch (Exception ex) {
            return DEFAULT_ERROR_MESSAGE;
        }
    }

    private static boolean errorCodeFromServerIs404(HttpURLConnection sidebandConnection) throws IOException {
        return sidebandConnection.getResponseCode() == SC_NOT_FOUND;
    }

    private static String errorStringFromServer(HttpURLConnection sidebandConnection) throws IOException {
        // HttpURLConnection.getErrorStream returns null when the server sent no error body, and
        // the IOException thrown then falls back to the generic message.
        InputStream errorStream = sidebandConnection.getErrorStream();
        if(errorStream != null) {
            byte[] error = Streams.readAll(errorStream);
            return new String(error, UTF_8);
        } else {
            throw new IOException("Server returned no error");
        }
    }
}
