package uz.yt.cams.us.common.pki.exception;

/**
 * An envelope's layout could not be read: wrong magic or version, bad sizes or a short stream.
 */
public class EnvelopFormatException extends Exception {

    /**
     * Always carries the underlying cause along with the message.
     */
    public EnvelopFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
