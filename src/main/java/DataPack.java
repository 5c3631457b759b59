import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Named resources kept in one file: an entry count, then per entry its name and length, then the
 * entries' bytes in the same order.
 */
final class DataPack
{
    private String[] names;
    private byte[][] entries;

    DataPack(String path) throws Exception
    {
        // The whole file is read into memory first; every entry is then copied out of that buffer.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtil.readBytes(null, path)));
        // The count is a signed short, so a pack holds at most 32767 entries.
        names = new String[in.readShort()];
        entries = new byte[names.length][];
        for (int i = 0; i < names.length; ++i)
        {
            names[i] = in.readUTF();
            entries[i] = new byte[in.readInt()];
        }
        // The bytes come after the whole header, in header order. readFully throws if the file
        // ends early.
        for (int i = 0; i < names.length; ++i)
        {
            in.readFully(entries[i]);
        }
    }

    /** The entry's index, or -1 when the pack doesn't hold the name. */
    int indexOf(String name)
    {
        for (int i = 0; i < names.length; ++i)
        {
            if (names[i].equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    InputStream open(int index)
    {
        return new ByteArrayInputStream(entries[index]);
    }
}
