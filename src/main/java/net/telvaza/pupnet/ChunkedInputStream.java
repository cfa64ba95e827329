package net.telvaza.pupnet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An input stream on top of another input stream,
 * that reads data from a chunk based protocol.
 * Each chunk is to be less than 256 bytes big to fit in one byte for length indication.
 * Also the last chunk sent must be empty.
 * To send data use ChunkedOutputStream.
 */
public class ChunkedInputStream extends InputStream {

	/** The backing stream */
	private final InputStream backing;

	/** The current chunk */
	private final ByteBuffer chunk;

	/** True if we read the last chunk */
	private boolean reachedEndOfChunks;

	/**
	 * Creates a ChunkedInputStream wrapping the given InputStream.
	 * @param backing the InputStream to wrap
	 */
	public ChunkedInputStream(InputStream backing) {
		this.backing = backing;

		// we start with an empty chunk
		// and will read the first one when needed
		chunk = ByteBuffer.wrap(new byte[0xff]);
		// Limit 0 leaves nothing remaining, so the first read fetches the first chunk from the
		// backing stream.
		chunk.limit(0);
	}

	@Override
	public int read() throws IOException {
		ensureChunkData();
		if (reachedEndOfChunks) {
			return -1;
		}
		// Masking maps the signed byte to 0..255, so -1 is returned only at the end of the chunks.
		return chunk.get() & 0xff;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		ensureChunkData();
		if (reachedEndOfChunks) {
			return -1;
		}
		// A read never spans chunks, so it may return fewer bytes than asked even before the end.
		int grab = Math.min(chunk.remaining(), len);
		chunk.get(buf, off, grab);
		return grab;
	}

	/**
	 * Fetches a new chunk only when the current one is used up. After the empty end chunk is seen,
	 * the first read returns -1 and any later call throws EOFException.
	 */
	private void ensureChunkData() throws IOException {
		if (reachedEndOfChunks) {
			throw new EOFException();
		}

		if (chunk.hasRemaining()) {
			return;
		}

		// read new chunk
		int len = backing.read();
		if (len == -1) {
			throw new EOFException("chunk protocol corrupted");
		}

		if (len == 0) {
			reachedEndOfChunks = true;
			return;
		}

		// read chunk
		chunk.clear();
		chunk.limit(len);

		// The backing stream may return fewer bytes than asked, so keep reading until all len
		// bytes are in.
		while (chunk.hasRemaining()) {
			int got = backing.read(chunk.array(), chunk.position(), chunk.remaining());
			if (got == -1) {
				throw new EOFException("chunk protocol corrupted");
			}
			chunk.position(chunk.position() + got);
		}

		chunk.flip();
	}

	@Override
	public int available() throws IOException {
		return reachedEndOfChunks ? 0 : chunk.remaining();
	}

	@Override
	public void close() throws IOException {
		// Does not close the backing stream.
		if (!reachedEndOfChunks) {
			throw new IOException("chunked stream must be fully read!");
		}
	}

}
