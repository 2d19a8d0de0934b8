import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Layout is score, then count as 4-byte ints, then name as modified UTF-8 with a 2-byte length.
 * "ab" gives 12 bytes. Reads must keep this field order.
 */
public final class SaveData {

    public int score;

    public int count;

    public String name;

    /**
     * Creates an empty instance that can be filled from a byte array.
     */
    public SaveData() {
    }

    /**
     * Creates save data from the given values.
     *
     * @param name name to persist
     * @param count count to persist
     * @param score score value to persist
     */
    public SaveData(String name, int count, int score) {
        this.score = score;
        this.count = count;
        this.name = name;
    }

    /**
     * Serializes the current instance into a byte array.
     *
     * @return serialized save data, or {@code null} when serialization fails
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(this.score);
            dataOut.writeInt(this.count);
            // A null name throws NullPointerException, which is not caught. A name over 65535
            // encoded bytes makes the method return null.
            dataOut.writeUTF(this.name);
            return byteOut.toByteArray();
        } catch (IOException ioe) {
            return null;
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException ioe) {
                }
            }
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Deserializes a save-data instance from a byte array.
     *
     * @param data serialized save data
     * @return decoded save data, or {@code null} when decoding fails
     */
    public static SaveData fromBytes(byte[] data) {
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            SaveData result = new SaveData();
            result.score = dataIn.readInt();
            result.count = dataIn.readInt();
            // Data that is too short ends in EOFException, so null is returned.
            result.name = dataIn.readUTF();
            return result;
        } catch (IOException ioe) {
            return null;
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException ioe) {
                }
            }
            if (byteIn != null) {
                try {
                    byteIn.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
}
