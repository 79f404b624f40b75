/*
 * Checks that the rewinder built for a ByteBuffer returns that same buffer with its position back
 * at the start.
 */
package buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.data.DataRewinder;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferFetcherTest {

    @Test
    public void rewinderHandsTheBufferBackFromItsStart() throws IOException {
        ByteBuffer data = ByteBuffer.wrap(new byte[] {1, 2, 3});
        DataRewinder<ByteBuffer> rewinder = new ByteBufferFetcher.ByteBufferFetcherFactory().build(data);
        // Two reads move the position to 2.
        data.get();
        data.get();

        ByteBuffer again = rewinder.rewindAndGet();

        assertSame(data, again);
        // The first byte comes back again, so the position was reset to 0.
        assertEquals(1, again.get());
    }
}
