import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of named entries, read whole from a resource: an int count, then for each entry its name
 * (writeUTF form), an int length and that many bytes. Entries read before a failure stay
 * usable, and a missing pack has no entries.
 */
public final class ResourceLoader {
    private String[] names;
    private byte[][] entries;
    private int count;

    public ResourceLoader(String packName) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(packName));
            int total = in.readInt();
            names = new String[total];
            entries = new byte[total][];
            for (; count < total; ++count) {
                names[count] = in.readUTF();
                entries[count] = new byte[in.readInt()];
                in.readFully(entries[count]);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the pack has no entry of that name.
     */
    public int indexOfEntry(String name) {
        for (int i = 0; i < count; ++i) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a fresh copy of the entry, so changes a caller makes (setMapCell writes into a
     * loaded map) do not reach the next load. Null when absent.
     */
    public byte[] loadBytes(String name) {
        int i = indexOfEntry(name);
        if (i < 0) {
            return null;
        }
        byte[] bytes = new byte[entries[i].length];
        System.arraycopy(entries[i], 0, bytes, 0, bytes.length);
        return bytes;
    }

    public Image loadImage(String name) {
        byte[] bytes = loadBytes(name);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Text entries are UTF-8 with a leading byte order mark, which readUtf8String drops.
     */
    public String getText(String name) {
        byte[] bytes = loadBytes(name);
        return bytes == null ? null : GameScreen.readUtf8String(bytes, 0, bytes.length);
    }
}
