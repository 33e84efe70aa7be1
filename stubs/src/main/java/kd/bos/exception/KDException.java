package kd.bos.exception;

/**
 * Stand-in for the platform: an exception with an error code.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
