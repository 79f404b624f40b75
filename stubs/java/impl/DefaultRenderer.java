package impl;

import android.content.Context;

import common.Decoder;

import renderer.Renderer;
import renderer.Texture;

/**
 * Stand-in for the video renderer library (see renderer.Renderer).
 * The renderer InstanceFactory builds, holding what it was built with.
 */
public class DefaultRenderer implements Renderer {
    private final Context context;
    private final Texture texture;
    private final Decoder decoder;
    private final long outputBufferSuccessLatency;

    public DefaultRenderer(Context context, Texture texture, Decoder decoder, long outputBufferSuccessLatency) {
        this.context = context;
        this.texture = texture;
        this.decoder = decoder;
        this.outputBufferSuccessLatency = outputBufferSuccessLatency;
    }
}
