package uz.yt.cams.us.common.pki.exception;

/**
 * An envelope could not be opened: wrong key, damaged data or a failed checksum.
 */
public class DecryptionException extends Exception {

    /**
     * Used without a cause when a check fails, and with one when a lower failure is wrapped.
     */
    public DecryptionException(final String message) {
        super(message);
    }

    public DecryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
