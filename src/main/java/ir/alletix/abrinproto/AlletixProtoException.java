/*
 * Checked wrapper that keeps the underlying failure as its cause; RequestResult.failure builds it.
 */
package ir.alletix.abrinproto;

/**
 * A request to the push server failed.
 */
public class AlletixProtoException extends Exception {

    public AlletixProtoException(Throwable cause) {
        super(cause);
    }
}
