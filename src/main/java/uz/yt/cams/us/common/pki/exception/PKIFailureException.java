package uz.yt.cams.us.common.pki.exception;

/**
 * A server refused the request; failInfo holds the PKIFailureInfo bits, the message its status text.
 */
public class PKIFailureException extends Exception {

    private final int failInfo;

    /**
     * status becomes the message; failInfo is kept as the int bit mask to compare with
     * PKIFailureInfo constants.
     */
    public PKIFailureException(final int failInfo, final String status) {
        super(status);
        this.failInfo = failInfo;
    }

    public int getFailInfo() {
        return failInfo;
    }
}
