package uz.yt.cams.us.common.pki.exception;

/**
 * A request to a server could not be built.
 */
public class RequestGenerationException extends Exception {

    /**
     * With only a cause, the message is the cause's toString.
     */
    public RequestGenerationException(final Throwable cause) {
        super(cause);
    }
}
