/*
 * Test type that puts a float marker, three DummyStreamable fields and a list of them on the
 * stream. One round trip exercises nested and list encoding, and read replaces every field with
 * the decoded objects.
 */
package net.telvaza.pupnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DummyStreamable2 implements Streamable {

	private DummyStreamable mom = new DummyStreamable();
	private DummyStreamable dad = new DummyStreamable();
	private DummyStreamable spouse = new DummyStreamable();
	private List<DummyStreamable> children = new ArrayList<>();

	@Override
	public void read(StreamableInput dis) throws IOException {
		// The exact comparison expects the marker that write emits below; anything else throws.
		if (dis.readFloat() != 1234.5677f) {
			throw new IllegalStateException();
		}
		// Reads must follow the order of write: float, dad, mom, spouse, then the list. Another
		// type arriving throws ClassCastException.
		this.dad = dis.readStreamable();
		this.mom = dis.readStreamable();
		this.spouse = dis.readStreamable();
		this.children = dis.readStreamableList();
	}

	@Override
	public void write(StreamableOutput dos) throws IOException {
		dos.writeFloat(1234.5677f);

		dos.writeStreamable(dad);
		dos.writeStreamable(mom);

		dos.writeStreamable(spouse);
		dos.writeStreamableList(children);
	}

}
