/*
 * Test type whose write emits the compact signed int 1337; read throws IllegalStateException on
 * any other value.
 */
package net.telvaza.pupnet;

import java.io.IOException;

public class DummyStreamable implements Streamable {

	@Override
	public void read(StreamableInput dis) throws IOException {
		if (dis.readSignedInt() != 1337) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void write(StreamableOutput dos) throws IOException {
		dos.writeSignedInt(1337);
	}

}
