package renderer;

/**
 * The texture a renderer draws into; the factory only passes it on.
 */
public interface Texture {
}
