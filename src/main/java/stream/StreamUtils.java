/*
 * Wraps a byte stream in a reader whose charset comes from its byte order mark, with the mark
 * itself dropped before decoding.
 */
package stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

	/** A reader over the stream in the charset its byte order mark names, UTF-8 without one. */
	public static Reader inputStreamToReader(InputStream in) throws IOException {
		BomInputStream bomStream = new BomInputStream(in);
		Charset charset;
		switch (bomStream.getBOM()) {
			case UTF_16_BE: charset = StandardCharsets.UTF_16BE; break;
			case UTF_16_LE: charset = StandardCharsets.UTF_16LE; break;
			case UTF_32_BE: charset = Charset.forName("UTF-32BE"); break;
			case UTF_32_LE: charset = Charset.forName("UTF-32LE"); break;
			// A UTF-8 mark and no mark both decode as UTF-8; skipBOM reads nothing when no mark
			// was found.
			default: charset = StandardCharsets.UTF_8; break;
		}
		return new InputStreamReader(bomStream.skipBOM(), charset);
	}
}
