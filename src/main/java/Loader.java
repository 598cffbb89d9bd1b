import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's way into its resources (JAR files under /res): strings, raw bytes, streams, int arrays,
 * and the language choice.
 */
public final class Loader {
    // SKELETON: members declared for the callers; bodies are being written.
    public static boolean loading;
    public static int loadedId = -1;
    public static String[] names;
    public static String[] menuItems;

    public static void init() { }
    public static void setLanguage(String code) { }
    public static String getString(int id) { return ""; }
    public static byte[] loadResource(int id) { return null; }
    public static DataInputStream openStream(int id) throws IOException { return null; }
    public static int[] readInts(int id) { return new int[0]; }
    public static void load(int[] ids) { }
    public static void release(int id) { }
    public static void releaseIds(int[] ids) { }
}
