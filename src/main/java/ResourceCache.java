/**
 * Gives static access to one cache backend, a FileRecordStore created in the static initializer
 * only when display attributes exist and the disable property is not true. maxSongs comes from
 * another property and falls back to 40 when it does not parse. checkSupport turns caching off
 * with a status message when the file-connection API property is absent or the query throws, and
 * otherwise opens the backend. Each static method reaches the backend only while cacheEnabled is
 * true, and clear drops cacheKeys and cacheCount either way. contains needs the key in cacheKeys
 * plus a backend load, put ignores keys already listed, and indexOf returns -1 while cacheCount is
 * zero.
 */
public abstract class ResourceCache
{
    public static boolean cacheEnabled;
    public static String statusMessage;
    public static long freeSpace;
    public static boolean ready;
    public static String cacheRoot;
    private static ResourceCache backend;
    public static int[] cacheKeys;
    public static int cacheCount;
    public static int maxSongs;

    static
    {
        freeSpace = 0L;
        ready = false;
        cacheRoot = "";
        cacheEnabled = false;
        statusMessage = "";
        backend = null;
        if(Display.attributes != null)
        {
            cacheEnabled = ListUtil.isTrue(Display.getProperty("Glu-Disable-Cache", "false")) == false;
            if(cacheEnabled)
            {
                try
                {
                    maxSongs = Integer.parseInt(Display.getProperty("Glu-SoundCache-MaxSongs", "40"));
                }
                catch(Exception e)
                {
                    maxSongs = 40;
                }
                backend = new FileRecordStore();
            }
        }
    }

    public abstract void clearAll();

    public abstract boolean loadBackend(int key);

    public static void clear()
    {
        if(cacheEnabled)
        {
            backend.clearAll();
        }
        cacheCount = 0;
        cacheKeys = null;
    }

    public static boolean contains(int key)
    {
        if(cacheEnabled)
        {
            if(indexOf(key) < 0)
            {
                return false;
            }
            return backend.loadBackend(key);
        }
        return false;
    }

    public abstract void open();

    public static void checkSupport()
    {
        try
        {
            if(cacheEnabled)
            {
                if(System.getProperty("microedition.io.file.FileConnection.version") == null)
                {
                    statusMessage = "Cache libraries not present";
                    cacheEnabled = false;
                }
                else
                {
                    backend.open();
                }
            }
            else
            {
                statusMessage = "Cache disabled via JAD";
            }
        }
        catch(Exception e)
        {
            statusMessage = "Cant query cache libs. - disabled";
            cacheEnabled = false;
        }
    }

    public abstract void removeBackend(int key);

    public static void flush()
    {
        if(cacheEnabled)
        {
            backend.sync();
        }
    }

    public static void remove(int key)
    {
        if(cacheEnabled)
        {
            backend.removeBackend(key);
        }
    }

    public static int indexOf(int key)
    {
        if(cacheCount == 0)
        {
            return -1;
        }
        for(int i = 0; i < cacheKeys.length; i++)
        {
            if(key == cacheKeys[i])
            {
                return i;
            }
        }
        return -1;
    }

    public static void put(int key, byte[] record, byte[] aux)
    {
        if(cacheEnabled)
        {
            if(indexOf(key) >= 0)
            {
                return;
            }
            backend.store(key, record, aux);
        }
    }

    public abstract void store(int key, byte[] record, byte[] aux);

    public abstract void sync();
}
