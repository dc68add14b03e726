/*
 * Adapts a ByteBuffer to InputStream; each read advances the buffer's position, so the buffer is
 * used up as it is read.
 */
package lib.shared.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a ByteBuffer from its position to its limit.
 */
public class BufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	public BufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		// Masking turns the signed byte into 0 to 255, so -1 only ever means the end.
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (!buffer.hasRemaining()) {
			return -1;
		}
		len = Math.min(len, buffer.remaining());
		buffer.get(b, off, len);
		return len;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
