package common;

/**
 * Stand-in for the video renderer library (see renderer.Renderer).
 * The decoder a renderer draws from; the factory only passes it on.
 */
public interface Decoder {
}
