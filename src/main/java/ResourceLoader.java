import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the game's packs (*.pak). A pack is a sequence of records, each a 4-byte big-endian
 * length followed by that many bytes, stored plain. The key byte the callers pass is part of the
 * call only: nothing in a pack is hidden or decoded.
 */
public final class ResourceLoader
{
    /* Открытый пакет; null, если пакет не открыт */
    private static DataInputStream input;

    /**
     * Opens a pack from the class path of cls, closing any pack still open. A missing pack is
     * only logged; readNext then returns null.
     */
    public static void open(String name, byte key, Class cls)
    {
        close();
        InputStream is = cls.getResourceAsStream(name);
        if(is == null)
        {
            System.out.println("ResourceLoader: no " + name);
            return;
        }
        input = new DataInputStream(is);
    }

    /**
     * Returns the next record's bytes, or null when no pack is open or the pack has no further
     * complete record.
     */
    public static byte[] readNext()
    {
        if(input == null)
        {
            return null;
        }
        try
        {
            byte[] data = new byte[input.readInt()];
            input.readFully(data);
            return data;
        }
        catch(Exception e)
        {
            System.out.println("ResourceLoader::readNext: " + e);
            return null;
        }
    }

    public static void close()
    {
        if(input != null)
        {
            try
            {
                input.close();
            }
            catch(Exception e)
            {
            }
            input = null;
        }
    }

    /**
     * Returns record index (from 0) of a pack, or null when the pack is missing or shorter. Any
     * pack left open before the call is closed.
     */
    public static byte[] loadBytes(int index, String name, byte key, Class cls)
    {
        open(name, key, cls);
        byte[] data = null;
        for(int i = 0; i <= index; i++)
        {
            data = readNext();
        }
        close();
        return data;
    }
}
