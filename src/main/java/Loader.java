import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's way into its resources (JAR files under /res, one file per resource id named by the
 * id as 8 lowercase hex digits): strings, raw bytes, streams, int arrays, and the language choice.
 */
public final class Loader {
    /**
     * Set by callers around bursts of reads. Each resource is its own file, so there is no pack
     * file to hold open and reads do not depend on it.
     */
    public static boolean loading;

    /**
     * Index in languageCodes of the chosen language; -1 means none was chosen yet, so start-up shows the
     * language list.
     */
    public static int languageIndex = -1;

    /** Language codes, parallel to languageLabels. */
    public static String[] languageCodes;

    /** Language labels shown in the language list. */
    public static String[] languageLabels;

    /**
     * The string file: u8 language count, per language UTF code and UTF label, then u16 string
     * count, per string s32 id and UTF text.
     */
    private static final int STRINGS_ID = 0x01FF0000;

    /** Record store slot 0 ("ghero5_0"), record 1 holds the chosen language code. */
    private static final int LANGUAGE_SLOT = 0;

    private static Hashtable strings = new Hashtable();

    /** Bytes preloaded by load(int[]), kept until release. */
    private static Hashtable cache = new Hashtable();

    /**
     * Reads the languages and the strings, then the language kept by setLanguage. Record 1 of the
     * store is created first (empty) so that later records of the same store keep their ids.
     */
    public static void init() {
        readStrings();
        languageIndex = -1;
        byte[] code = RecordStorage.readRecord(LANGUAGE_SLOT, 1);
        if (code == null) {
            if (!RecordStorage.hasRecords(LANGUAGE_SLOT)) {
                // Only an empty store gets the placeholder, so the placeholder becomes record 1.
                RecordStorage.writeRecord(LANGUAGE_SLOT, 1, new byte[0]);
            }
        } else {
            // Bytes are decoded with the default encoding, as getBytes encodes them in
            // setLanguage. An empty or unknown code leaves index -1, so the list shows again.
            selectLanguage(new String(code));
        }
    }

    /**
     * Keeps the choice in the record store, so that the next start skips the language list.
     */
    public static void setLanguage(String code) {
        selectLanguage(code);
        RecordStorage.writeRecord(LANGUAGE_SLOT, 1, code.getBytes());
    }

    private static void selectLanguage(String code) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) {
                // There is no break, so if codes repeat, the last match wins.
                languageIndex = i;
            }
        }
    }

    private static void readStrings() {
        strings = new Hashtable();
        // Empty arrays come first, so a missing or short file leaves no languages and no strings
        // rather than nulls. A null stream throws and is caught the same way.
        languageCodes = new String[0];
        languageLabels = new String[0];
        try {
            DataInputStream dis = openStream(STRINGS_ID);
            int count = dis.readUnsignedByte();
            languageCodes = new String[count];
            languageLabels = new String[count];
            for (int i = 0; i < count; i++) {
                languageCodes[i] = dis.readUTF();
                languageLabels[i] = dis.readUTF();
            }
            count = dis.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int id = dis.readInt();
                // A repeated id keeps the later text.
                strings.put(new Integer(id), dis.readUTF());
            }
            dis.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Never null: id 0 gives "", an id with no text gives a placeholder showing its index in hex.
     */
    public static String getString(int id) {
        if (id == 0) {
            return "";
        }
        // languageCodes is null only if readStrings has never run.
        if (languageCodes == null) {
            readStrings();
        }
        String text = (String) strings.get(new Integer(id));
        // Only the low 16 bits show. Example: 0x01FF0012 gives "#12".
        return text != null ? text : "#" + Integer.toHexString(id & 0xFFFF);
    }

    private static String fileName(int id) {
        String hex = Integer.toHexString(id);
        // Pads to 8 digits. Example: 0x01FF0000 is "1ff0000", 7 digits, so the result is "/res/0"
        // + "1ff0000".
        return "/res/00000000".substring(0, 13 - hex.length()) + hex;
    }

    /**
     * The whole file, or the preloaded bytes (the same array until released); null when the
     * resource is missing.
     */
    public static byte[] loadResource(int id) {
        byte[] data = (byte[]) cache.get(new Integer(id));
        if (data != null) {
            return data;
        }
        InputStream in = Loader.class.getResourceAsStream(fileName(id));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end, and 0 only for an empty buffer, which this one never is.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
            in.close();
        } catch (IOException e) {
            data = null;
        }
        return data;
    }

    /**
     * A new stream on each call; null when the resource is missing.
     */
    public static DataInputStream openStream(int id) throws IOException {
        byte[] data = (byte[]) cache.get(new Integer(id));
        // Preloaded bytes get their own ByteArrayInputStream, so each stream has its own position
        // and the cached array is only read.
        InputStream in = data != null ? new ByteArrayInputStream(data)
                : Loader.class.getResourceAsStream(fileName(id));
        return in != null ? new DataInputStream(in) : null;
    }

    /**
     * An int array resource: s16 count, then count s32 values. A missing one gives an empty array.
     */
    public static int[] readInts(int id) {
        int[] values = new int[0];
        try {
            DataInputStream dis = openStream(id);
            // readShort is signed: a count above 32767 reads negative, the array throws, and the
            // empty array is kept. A file cut short keeps the values read so far, with the rest
            // left at 0.
            values = new int[dis.readShort()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception ignored) {
        }
        return values;
    }

    /** Preloads each resource so that later reads come from memory until released. */
    public static void load(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // A cached id comes back as the same array, so loading an id twice stores nothing new.
            byte[] data = loadResource(ids[i]);
            if (data != null) {
                cache.put(new Integer(ids[i]), data);
            }
        }
    }

    public static void release(int id) {
        cache.remove(new Integer(id));
    }

    public static void releaseIds(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            release(ids[i]);
        }
    }
}
