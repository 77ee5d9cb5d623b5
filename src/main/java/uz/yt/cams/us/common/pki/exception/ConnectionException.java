package uz.yt.cams.us.common.pki.exception;

/**
 * A server could not be reached, or the exchange with it failed.
 */
public class ConnectionException extends Exception {

    /**
     * With only a cause, the message is the cause's toString.
     */
    public ConnectionException(final Throwable cause) {
        super(cause);
    }
}
