/*
 * Self-serializing object contract: read consumes fields in write's order.
 */
package net.telvaza.pupnet;

import java.io.IOException;

public interface Streamable {

	void read(StreamableInput dis) throws IOException;

	void write(StreamableOutput dos) throws IOException;

}
