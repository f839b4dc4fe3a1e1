/*
 * A subclass, so catching AlletixProtoException also catches it; RequestResult.failure picks it
 * for an MqttSecurityException.
 */
package ir.alletix.abrinproto;

/**
 * The push server refused the credentials.
 */
public class AlletixProtoSecurityException extends AlletixProtoException {

    public AlletixProtoSecurityException(Throwable cause) {
        super(cause);
    }
}
