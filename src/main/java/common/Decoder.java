package common;

/**
 * The decoder a renderer draws from; the factory only passes it on.
 */
public interface Decoder {
}
