/*
 * Builds a RemoteException whose message names the host, port and optional reason of a failed
 * connection while keeping the original error as its cause.
 */
package com.soltatra.kernel.ext.security.channel.exception;

import java.net.URL;
import java.rmi.RemoteException;

public class ConnectExceptionWithUrlInfo extends RemoteException {
    private final String errorMessage;

    public ConnectExceptionWithUrlInfo(URL url, Throwable error) {
        this(url, null, error);
    }

    public ConnectExceptionWithUrlInfo(URL url, String reason, Throwable error) {
        // URL.getPort returns -1 when the URL has no explicit port, so the message then reads "on
        // port -1".
        this(url.getHost(), url.getPort(), reason, error);
    }

    public ConnectExceptionWithUrlInfo(String host, int port, String reason, Throwable error) {
        super(buildErrorMessage(host, port, reason), error);
        errorMessage = buildErrorMessage(host, port, reason);
    }

    /**
     * Returning the stored text avoids RemoteException's default message, which appends the nested
     * exception's description.
     */
    public String getMessage() {
        return errorMessage;
    }

    private static String buildErrorMessage(String host, int port, String reason) {
        StringBuilder builder = new StringBuilder();

        builder.append("An error occurred trying to establish a connection");

        // A null or empty reason is left out, for example host "srv", port 9898 and reason "login"
        // give "An error occurred trying to establish a connection for login to srv on port 9898".
        if (reason != null && !reason.isEmpty()) {
            builder.append(" for " + reason);
        }

        builder.append(" to ");
        builder.append(host);
        builder.append(" on port ");
        builder.append(port);

        return builder.toString();
    }
}
