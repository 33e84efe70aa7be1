package kd.bos.exception;

/**
 * Stand-in for the platform: a business exception with a message.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
