/*
 * One message: a type byte and its payload, written through writer before sending or read through
 * reader after it arrived.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Packet {

    public byte type;
    private byte[] data = new byte[0];
    private ByteArrayOutputStream out;
    private DataOutputStream writer;

    public Packet(byte type) {
        this.type = type;
    }

    Packet(byte type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public DataOutputStream writer() {
        if (writer == null) {
            out = new ByteArrayOutputStream();
            writer = new DataOutputStream(out);
        }
        return writer;
    }

    public DataInputStream reader() {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * The payload written so far, or the one that arrived.
     */
    byte[] payload() {
        return out != null ? out.toByteArray() : data;
    }
}
