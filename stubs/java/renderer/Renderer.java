package renderer;

import android.content.Context;

import common.CreationException;
import common.Decoder;

/**
 * Stand-in for the video renderer library that factory.InstanceFactory plugs into, which can't be had.
 * Draws decoded frames into a texture; made by a RendererFactory.
 */
public interface Renderer {

    interface RendererFactory {
        Renderer newInstance(Context context, Texture texture, Decoder decoder, long outputBufferSuccessLatency) throws CreationException;
    }
}
