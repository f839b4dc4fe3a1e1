package ir.alletix.service;

/**
 * The app has no resource of the name asked for.
 */
public class ResourceNotFoundException extends Exception {
}
