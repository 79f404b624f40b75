/*
 * Checks that LimitedInputStream reports its limit from available() while reads and skips go on
 * into the wrapped stream past that limit.
 */
package image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LimitedInputStreamTest {

    @Test
    public void reportsItsLimitAsAvailableAndReadsTheWrappedStream() throws IOException {
        byte[] body = "0123456789".getBytes(StandardCharsets.US_ASCII);
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(body), 4);

        assertEquals(4, in.available());
        byte[] head = new byte[3];
        assertEquals(3, in.read(head, 0, 3));
        assertEquals(2, in.skip(2));
        // After 3 bytes read and 2 skipped, the sixth byte comes back.
        assertEquals('5', in.read());
        assertArrayEquals("012".getBytes(StandardCharsets.US_ASCII), head);
        // Still 4 after six bytes, so available() does not shrink.
        assertEquals(4, in.available());
    }
}
