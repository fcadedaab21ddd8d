/*
 * Builds a byte array of big-endian values and strings in memory, writing through a
 * DataOutputStream into a ByteArrayOutputStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class PacketWriter {

    private DataOutputStream out;

    private ByteArrayOutputStream buffer;

    public PacketWriter() {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    public final void writeBoolean(boolean value) {
        // Each write swallows any Throwable, so a failed value is silently dropped; writeUTF, for
        // example, writes nothing for a string whose encoding exceeds 65535 bytes.
        try {
            out.writeBoolean(value);
        } catch (Throwable t) {
        }
    }

    public final void writeShort(short value) {
        try {
            out.writeShort(value);
        } catch (Throwable t) {
        }
    }

    public final void writeUTF(String value) {
        try {
            out.writeUTF(value);
        } catch (Throwable t) {
        }
    }

    public final byte[] toByteArray() {
        byte result[];
        // A failure yields null here, and 0 in size, instead of an exception.
        try {
            out.flush();
            result = buffer.toByteArray();
        } catch (Throwable t) {
            return null;
        }
        return result;
    }

    public final int size() {
        try {
            out.flush();
        } catch (Throwable t) {
            return 0;
        }
        return buffer.size();
    }

}
