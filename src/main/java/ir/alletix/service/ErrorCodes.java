/*
 * Fixed integers an error broadcast carries; AppService records them as "error" followed by the
 * code, e.g. "error 1".
 */
package ir.alletix.service;

/**
 * Codes that an error broadcast carries under "error".
 */
public class ErrorCodes {
    public static final int CONNECT_ERROR = 1;
    public static final int ALIAS_ERROR = 2;
    public static final int REGISTER_NOT_SUCCESSFULL = 3;
}
