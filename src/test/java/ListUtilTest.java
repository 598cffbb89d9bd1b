/*
 * Each assertion is a worked case of the rule in its test's name, compared as exact output.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The placeholder filling, replacing and splitting rules of ListUtil. */
public class ListUtilTest {

    @Test
    public void formatFillsNumberedPlaceholdersWithOrWithoutS() {
        // In %1s the s goes with the placeholder, so "%1s s" gives "60 s".
        assertEquals("3/5 in 60 s", ListUtil.format("%0 in %1s s", new String[] {"3/5", "60"}));
        assertEquals("b-a-b", ListUtil.format("%1-%0s-%1", new String[] {"a", "b"}));
    }

    @Test
    public void formatReadsAllDigitsAndKeepsUnknownPlaceholders() {
        String[] args = new String[11];
        for (int i = 0; i < args.length; i++) {
            args[i] = "<" + i + ">";
        }
        // %10 takes both digits as index 10, while in %1s0 the s ends the index, so index 1 is
        // filled and the 0 stays as text.
        assertEquals("<10>,<1>0", ListUtil.format("%10,%1s0", args));
        assertEquals("x %2 % %y", ListUtil.format("%0 %2 % %y", new String[] {"x"}));
    }

    @Test
    public void replaceChangesEveryOccurrenceOnce() {
        assertEquals("a\nb\nc", ListUtil.replace("a|b|c", "|", "\n"));
        // The inserted text is not scanned again, so replacing %0 with %0%0 stops after one pass.
        assertEquals("%0%0", ListUtil.replace("%0", "%0", "%0%0"));
        assertEquals("none", ListUtil.replace("none", "%0", "x"));
    }

    @Test
    public void splitOnKeepsEmptyPieces() {
        assertArrayEquals(new String[] {"A", "", "B", ""}, ListUtil.splitOn("A~~B~", '~'));
        // 126 is the code of ~, passed as an int; with no separator in it, the whole string is the
        // one piece.
        assertArrayEquals(new String[] {"one"}, ListUtil.splitOn("one", 126));
    }

    @Test
    public void vectorToArrayAndTrueTest() {
        Vector v = new Vector();
        v.addElement("x");
        v.addElement("y");
        assertArrayEquals(new String[] {"x", "y"}, ListUtil.toStringArray(v));
        assertTrue(ListUtil.isTrue("TRUE"));
        assertFalse(ListUtil.isTrue("false"));
        assertFalse(ListUtil.isTrue(null));
    }
}
