/*
 * Wraps a fixed-size MINA IoBuffer to build and parse protocol packets. The constructors size the
 * buffer to a string, JSON text or byte array and fill it, and the put/get methods then advance
 * one shared position. Byte order depends on the method: addLong/getLong are little-endian and
 * putIntB/getIntB are big-endian, both coded by hand, while putInt, getInt, putShort and getShort
 * use the IoBuffer's own order. After filling, the position sits at the end, so callers rewind or
 * setPosition before reading; getAllString rewinds on its own. The state field is only stored and
 * returned.
 */
package app.config;

import java.io.Serializable;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONObject;

import app.util2.HexUtils;
import app.util2.Logger;

/*
 * Protocol Packet
 */
public class PacketBuffer implements Cloneable, Serializable {
    public final static short DIRECTION_LEFT = 0x0000;
    public final static short DIRECTION_RIGHT = 0x0001;
    public final static short DATA_TYPE_BIN = 0x0000;
    public final static short DATA_TYPE_JSON = 0x0001;
    /**
     * setState accepts any int, so nothing here holds state to these values.
     */
    public final static short STATE_HEAD = 0x0000;
    public final static short STATE_BODY = 0x0001;
    public final static short STATE_TAIL = 0x0002;
    public final static short STATE_ALL = 0x0003;

    /**
     * Every overload without a charset argument uses this field, except setString(String) and the
     * String and JSONObject constructors, which encode with the platform default.
     */
    private String charset = "UTF-8";
    private IoBuffer buffer = null;
    private int state = STATE_HEAD;            // 0 : header, 1 : body, 2 : tail
    /**
     * This is the default filler for putString. PADDIDING has the same value, but putString reads
     * this field, which setPadding can change.
     */
    private byte padding = 0x20;            // 32: space
    public final static byte PADDIDING = 0x20;

    /**
     * A capacity of zero or less leaves buffer null, and every method that touches it then throws
     * NullPointerException.
     */
    public PacketBuffer(int capacity) {
        if (capacity > 0)
            buffer = IoBuffer.allocate(capacity);
    }

    public PacketBuffer(int capacity, String charset) {
        if (capacity > 0)
            buffer = IoBuffer.allocate(capacity);

        this.charset = charset;
    }

    /*
     * JsonObject
     */
    public PacketBuffer(JSONObject obj) {
        // Sizing and encoding both use the platform default charset, so the buffer ends up exactly
        // full: position and limit both equal the byte length.
        int len = obj.toString().getBytes().length;

        if (len > 0)
            buffer = IoBuffer.allocate(len);

        setString(obj.toString());
    }

    public PacketBuffer(JSONObject obj, String charset) {
        try {
            // An unknown charset name throws here; the exception is logged and buffer stays null.
            int len = obj.toString().getBytes(charset).length;

            if (len > 0)
                buffer = IoBuffer.allocate(len);

            setString(obj.toString(), charset);
        } catch (Exception e) {
            Logger.printTrace(e);
        }
    }

    public PacketBuffer(String string) {
        int len = string.getBytes().length;

        if (len > 0)
            buffer = IoBuffer.allocate(len);

        setString(string);
    }

    public PacketBuffer(String string, String charset) {
        try {
            int len = string.getBytes(charset).length;

            if (len > 0)
                buffer = IoBuffer.allocate(len);

            setString(string, charset);
        } catch (Exception e) {
            Logger.printTrace(e);
        }
    }

    /*
     * byte array
     */
    public PacketBuffer(byte[] bytes) {
        // An empty array leaves buffer null.
        int len = bytes.length;

        if (len > 0)
            buffer = IoBuffer.allocate(len);

        setBytes(bytes);
    }

    /*
     * put long
     */
    public void addLong(long l) {
        // Writes the lowest byte first, so 1 becomes 01 00 00 00 00 00 00 00; getLong reads the
        // same layout.
        byte[] b = new byte[8];

        b[0] = (byte) (l & 0xFF);
        b[1] = (byte) ((l >> 8) & 0xFF);
        b[2] = (byte) ((l >> 16) & 0xFF);
        b[3] = (byte) ((l >> 24) & 0xFF);
        b[4] = (byte) ((l >> 32) & 0xFF);
        b[5] = (byte) ((l >> 40) & 0xFF);
        b[6] = (byte) ((l >> 48) & 0xFF);
        b[7] = (byte) ((l >> 56) & 0xFF);

        buffer.put(b[0]);
        buffer.put(b[1]);
        buffer.put(b[2]);
        buffer.put(b[3]);
        buffer.put(b[4]);
        buffer.put(b[5]);
        buffer.put(b[6]);
        buffer.put(b[7]);
    }

    /*
     * get underlying byte[]
     */
    public byte[] array() {
        // Returns the whole backing array, whatever the position and limit; after a partial write
        // it is longer than the bytes written.
        return buffer.array();
    }

    /*
     * buffer.clear
     */
    public void clear() {
        buffer.clear();
    }

    public String getAllString() {
        return getAllString(charset);
    }

    public IoBuffer getBuffer() {
        return buffer;
    }

    /*
     * buffer.get
     */
    public byte getByte() {
        // Returns 0 when nothing remains, which cannot be told apart from a real zero byte; check
        // hasRemaining first if that matters.
        if (buffer.hasRemaining()) {
            return buffer.get();
        }

        return 0;
    }

    /*
     * buffer.get byte[]
     */
    public byte[] getBytes(int len) {
        // Returns null only when nothing at all remains. Otherwise it reads exactly len bytes, so
        // len must not exceed remainLength.
        byte[] bytes = new byte[len];

        if (!buffer.hasRemaining())
            return null;

        buffer.get(bytes);

        return bytes;
    }

    /*
     * buffer.getInt
     */
    public int getInt() {
        return buffer.getInt();
    }

    /*
     * Big endian int
     */
    public int getIntB() {
        // Big-endian: bytes 00 00 01 02 give 258. Each byte is masked with 0xFF so a negative byte
        // does not sign-extend into the higher bits.
        int ch1 = (buffer.get() & 0xFF);
        int ch2 = (buffer.get() & 0xFF);
        int ch3 = (buffer.get() & 0xFF);
        int ch4 = (buffer.get() & 0xFF);
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
    }

    /*
     * get long
     */
    public long getLong() {
        long result = 0;

        // The 0xFFL mask widens each byte to an unsigned long before the shift, so shifts of 32
        // and above keep their bits; an int shift would use the count modulo 32.
        result = (buffer.get() & 0xFFL);
        result += ((buffer.get() & 0xFFL) << 8);
        result += ((buffer.get() & 0xFFL) << 16);
        result += ((buffer.get() & 0xFFL) << 24);
        result += ((buffer.get() & 0xFFL) << 32);
        result += ((buffer.get() & 0xFFL) << 40);
        result += ((buffer.get() & 0xFFL) << 48);
        result += ((buffer.get() & 0xFFL) << 56);

        return result;
    }

    public byte getPadding() {
        return padding;
    }

    /*
     * buffer.position()
     */
    public int getPosition() {
        return buffer.position();
    }

    /*
     * buffer.getShort
     */
    public short getShort() {
        return buffer.getShort();
    }

    public int getState() {
        return state;
    }

    public String getString(int len) {
        return getString(len, charset);
    }

    public String getStringAfterAll() {
        return getStringAfterAll(charset);
    }

    /*
     * buffer.get byte[]
     */
    public byte[] getSubBytes(int offset, int len) {
        // Copies straight from the backing array at an absolute offset, so the position is neither
        // used nor moved; offset + len past the array end throws.
        byte[] tmp = new byte[len];

        System.arraycopy(buffer.array(), offset, tmp, 0, len);

        return tmp;
    }

    /*
     * buffer.hasRemaining
     */
    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    /*
     * buffer.limit
     */
    public int length() {
        // Returns the limit, not the number of bytes written: after clear, or after the capacity
        // constructor, it equals the capacity.
        return buffer.limit();
    }

    /*
     * buffer.put
     */
    public void putByte(byte val) {
        buffer.put(val);
    }

    /*
     * buffer.put byte[]
     */
    public void putBytes(byte[] bytes) {
        buffer.put(bytes);
    }

    /*
     * buffer.putInt
     */
    public void putInt(int value) {
        buffer.putInt(value);
    }

    /*
     * Big endian int
     */
    public void putIntB(int additionalCheckSum) {
        // Writes the most significant byte first, so 258 becomes 00 00 01 02, matching getIntB.
        buffer.put((byte) ((additionalCheckSum & 0xFF000000) >> 24));
        buffer.put((byte) ((additionalCheckSum & 0x00FF0000) >> 16));
        buffer.put((byte) ((additionalCheckSum & 0x0000FF00) >> 8));
        buffer.put((byte) ((additionalCheckSum & 0x000000FF)));
    }

    /*
     * buffer.putShort
     */
    public void putShort(short value) {
        buffer.putShort(value);
    }

    /*
     * buffer.putString
     */
    public void putString(String string, int len) {
        putString(string, len, charset, padding);
    }

    public int remainLength() {
        return buffer.remaining();
    }

    /*
     * buffer.rewind
     */
    public void rewind() {
        buffer.rewind();
    }

    /*
     * put bytes
     */
    public void setBytes(byte[] bytes) {
        // Unlike setString, this allocates a new buffer sized to the array and drops the old
        // contents and capacity; the position ends at the array length. An empty array leaves the
        // existing buffer untouched.
        int len = bytes.length;

        if (len > 0) {
            if (buffer != null)
                buffer = null;

            buffer = IoBuffer.allocate(len);
            buffer.put(bytes);
        }
    }

    public void setPadding(byte padding) {
        this.padding = padding;
    }

    /*
     * buffer.position
     */
    public void setPosition(int index) {
        buffer.position(index);
    }

    public void setState(int state) {
        this.state = state;
    }

    /*
     * buffer.put string
     */
    public void setString(String string) {
        // Clears the existing buffer and writes from position 0 without changing its capacity.
        // Because clear resets the limit to the capacity, bytes left past the new string stay in
        // place.
        byte[] data = string.getBytes();

        if (data.length > 0) {
            if (buffer != null)
                buffer.clear();

            buffer.put(data);
        }
    }

    public void skip(int len) {
        // When the jump would pass the limit it skips nothing and raises no error: at position 8
        // with limit 10, skip(3) leaves the position at 8.
        if (buffer.position() + len > buffer.limit()) {
            return;
        }

        buffer.skip(len);
    }

    public String toHexString() {
        // Converts the whole backing array to hex, not just the range up to the limit.
        return HexUtils.toHexString(buffer.array());
    }

    public String toString() {
        // This goes through getAllString, so turning this object into a string moves the position
        // to the limit.
        return getAllString();
    }

    public String toString(String charset) {
        return getAllString(charset);
    }

    public String getAllString(String charset) {
        // Reads from 0 to the limit whatever the current position, and leaves the position at the
        // limit; a bad charset is logged and "" is returned.
        byte[] data = new byte[buffer.limit()];

        buffer.rewind();
        buffer.get(data);

        String ret = "";

        try {
            ret = new String(data, charset);
        } catch (Exception e) {
            Logger.printTrace(e);
        }

        return ret;
    }

    public String getString(int len, String charset) {
        byte[] data = null;

        // Reads len bytes, or all that remain if there are fewer: with 3 left, getString(5)
        // returns those 3. A len of 0 always yields "".
        if (buffer.remaining() <= len) {
            if (len <= 0)
                data = new byte[0];
            else {
                data = new byte[buffer.remaining()];
            }
        } else {
            data = new byte[len];
        }

        buffer.get(data);

        String ret = "";

        try {
            ret = new String(data, charset);
        } catch (Exception e) {
            Logger.printTrace(e);
        }

        return ret;
    }

    public String getStringAfterAll(String charset) {
        String ret = "";

        if (!buffer.hasRemaining())
            return ret;

        // Decodes everything from the current position to the limit and consumes it.
        byte[] data = new byte[buffer.remaining()];

        buffer.get(data);

        try {
            ret = new String(data, charset);
        } catch (Exception e) {
            Logger.printTrace(e);
        }

        return ret;
    }

    public void putBytes(byte[] bytes, int offset, int length) {
        buffer.put(bytes, offset, length);
    }

    /*
     * buffer.putString
     */
    public void putString(String string, int len, byte padding) {
        putString(string, len, charset, padding);
    }

    /*
     * put string
     */
    public void putString(String string, int len, String charset) {
        putString(string, len, charset, padding);
    }

    /*
     * put string
     */
    public void setString(String string, String charset) {
        try {
            byte[] data = string.getBytes(charset);

            if (data.length > 0) {
                if (buffer != null)
                    buffer.clear();

                buffer.put(data);
            }
        } catch (Exception e) {
            Logger.printTrace(e);
        }
    }

    public String toHexString(byte[] buff, int offset, int len) {
        return HexUtils.toHexString(buff, offset, len);
    }

    /*
     * buffer.putString, padded to len
     */
    public void putString(String string, int len, String charset, byte padding) {
        try {
            // Writes a fixed-width field of exactly len bytes: longer input is cut at len bytes
            // and shorter input is filled with padding. "AB" with len 4 and padding 0x20 writes 41
            // 42 20 20.
            byte[] srcBytes = string.getBytes(charset);

            for (int n = 0; n < len; n++) {
                if (n < srcBytes.length) {
                    buffer.put(srcBytes[n]);
                } else {
                    buffer.put(padding);
                }
            }
        } catch (Exception e) {
            Logger.printTrace(e);
        }
    }
}
