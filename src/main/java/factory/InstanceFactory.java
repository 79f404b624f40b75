/*
 * Renderer factory whose newInstance hands its four arguments unchanged to a new DefaultRenderer,
 * so every call yields a fresh renderer; newInstance declares CreationException and does not catch
 * it.
 */
package factory;

import android.content.Context;

import common.CreationException;
import common.Decoder;

import impl.DefaultRenderer;

import renderer.Renderer;
import renderer.Texture;

public final class InstanceFactory implements Renderer.RendererFactory {
    @Override
    public final Renderer newInstance(Context context, Texture texture, Decoder decoder, long outputBufferSuccessLatency) throws CreationException {
        return new DefaultRenderer(context, texture, decoder, outputBufferSuccessLatency);
    }
}
