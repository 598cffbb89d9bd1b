/*
 * Checks what Loader returns for present and absent ids of each kind: strings, raw bytes, data
 * streams, int lists, and the preload cache that load and release manage.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Loader reads the shipped resources (src/main/resources/res) through the class path.
 */
public class LoaderTest {

    @Test
    public void stringsArePlaceholdersShowingTheirId() {
        assertEquals("#227", Loader.getString(0x21FF0227));
        // 570360248 is 0x21FF01B8, so the rule the other ids show, # and then the hex digits after
        // 0x21FF, gives #1b8.
        assertEquals("#1b8", Loader.getString(570360248));
        // an id missing from the table still gives a placeholder; id 0 gives ""
        assertEquals("#999", Loader.getString(0x21FF0999));
        assertEquals("", Loader.getString(0));
        assertEquals(Loader.languageCodes.length, Loader.languageLabels.length);
        assertTrue(Loader.languageCodes.length > 0);
    }

    @Test
    public void logoIsAPngAtLeast94Wide() {
        byte[] png = Loader.loadResource(0x0200021B);
        assertNotNull(png);
        // The standard eight-byte PNG signature must open the resource.
        byte[] signature = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
        for (int i = 0; i < signature.length; i++) {
            assertEquals(signature[i], png[i]);
        }
        // IHDR width, big-endian at offset 16
        int width = (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16 | (png[18] & 0xFF) << 8 | (png[19] & 0xFF);
        assertTrue(width >= 94);
    }

    @Test
    public void dataStreamAndIntArray() throws Exception {
        DataInputStream dis = Loader.openStream(0x03000108);
        assertNotNull(dis);
        // The test expects the stream to start with two shorts, 240 and 320, then a positive int
        // and a short above 7.
        assertEquals(240, dis.readShort());
        assertEquals(320, dis.readShort());
        assertTrue(dis.readInt() > 0);
        assertTrue(dis.readShort() > 7);
        dis.close();
        int[] ids = Loader.readInts(0x251A0172);
        assertEquals(1, ids.length);
        assertEquals(0x0200021B, ids[0]);
        // readInts gives a zero-length array here, the same result as for the missing id in the
        // last test.
        assertEquals(0, Loader.readInts(0x251A0170).length);
    }

    @Test
    public void preloadedBytesStayUntilReleased() {
        Loader.load(new int[] { 0x0200021B });
        byte[] first = Loader.loadResource(0x0200021B);
        // After load, each read returns the very array kept for the id; release drops it, so the
        // next read builds a new one.
        assertSame(first, Loader.loadResource(0x0200021B));
        Loader.release(0x0200021B);
        assertNotSame(first, Loader.loadResource(0x0200021B));
    }

    @Test
    public void missingResource() throws Exception {
        assertNull(Loader.loadResource(0x02000999));
        assertNull(Loader.openStream(0x03000999));
        assertEquals(0, Loader.readInts(0x251A0999).length);
        // Releasing id 0, which was never loaded, must return without an exception.
        Loader.release(0);
    }
}
