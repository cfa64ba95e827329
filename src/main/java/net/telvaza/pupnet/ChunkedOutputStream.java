package net.telvaza.pupnet;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream on top of another output stream,
 * that writes data from a chunk based protocol.
 * Each chunk is to be less than 256 bytes big to fit in one byte for length indication.
 * Also the last chunk sent must be empty.
 * To receive data use ChunkedInputStream.
 */
public class ChunkedOutputStream extends OutputStream {

	/** The backing stream */
	private final OutputStream backing;

	/** True if we wrote an empty chunk already */
	private boolean closed;

	/**
	 * Creates a ChunkedOutputStream wrapping the given OutputStream.
	 * @param backing the OutputStream to wrap
	 */
	public ChunkedOutputStream(OutputStream backing) {
		this.backing = backing;
	}

	@Override
	public void write(int b) throws IOException {
		throw new UnsupportedOperationException("writing single bytes is way too inefficient, wrap this instance by an BufferedOutputStream");
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		if (closed) {
			throw new EOFException("chunked stream closed");
		}
		// Splits into chunks of at most 255 bytes; e.g. 600 bytes go out as 255, 255 and 90. With
		// len 0 nothing is written, since an empty chunk would mark the end.
		while (len > 0) {
			int send = Math.min(len, 0xff);
			backing.write(send);
			backing.write(buf, off, send);
			off += send;
			len -= send;
		}
	}

	@Override
	public void flush() throws IOException {
		if (closed) {
			throw new EOFException("chunked stream closed");
		}
		backing.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			throw new EOFException("chunked stream already closed");
		}
		closed = true;
		// A single zero length byte marks the end. The backing stream is flushed but stays open.
		backing.write(0); // end the stream
		backing.flush();
	}

}
