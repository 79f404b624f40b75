/*
 * Lets Glide reread a ByteBuffer from its start: each rewinder wraps one buffer, and the nested
 * factory builds one rewinder per buffer it is given.
 */
package buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferFetcher implements DataRewinder<ByteBuffer> {
    private final ByteBuffer data;

    public ByteBufferFetcher(ByteBuffer data) {
        this.data = data;
    }

    @Override
    public void cleanup() {
        // Do nothing.
    }

    /**
     * Resets only position, not limit or contents; the Buffer cast binds to Buffer.position(int),
     * present on every Java version.
     */
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) data).position(0);
        return data;
    }


    public static class ByteBufferFetcherFactory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferFetcher(data);
        }

   }
}
