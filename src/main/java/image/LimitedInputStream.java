/*
 * Wraps an InputStream and forwards reading, skipping, marking, resetting and closing to it
 * unchanged; only available() differs, answering with the size passed in at construction.
 */
package image;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

    /**
     * Fixed at construction and never updated as bytes are read or skipped.
     */
    private final int limit;
    private final InputStream stream;

    public LimitedInputStream(InputStream is, int limitSize) {
        stream = is;
        limit = limitSize;
    }

    @Override
    public int available() {
       // Ignores the wrapped stream, so with limitSize 4096 this still returns 4096 after 1000
       // bytes have been read.
       return limit;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public void reset() throws IOException {
       stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }
}
