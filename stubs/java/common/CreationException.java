package common;

/**
 * Stand-in for the video renderer library (see renderer.Renderer).
 * Thrown when a renderer cannot be created.
 */
public class CreationException extends Exception {
}
