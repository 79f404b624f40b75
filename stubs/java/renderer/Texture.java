package renderer;

/**
 * Stand-in for the video renderer library (see renderer.Renderer).
 * The texture a renderer draws into; the factory only passes it on.
 */
public interface Texture {
}
