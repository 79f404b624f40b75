package common;

/**
 * Thrown when a renderer cannot be created.
 */
public class CreationException extends Exception {
}
