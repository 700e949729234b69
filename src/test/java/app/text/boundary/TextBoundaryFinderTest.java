/*
 * Checks word edges in two phrases with a US locale. In these cases following gives the start of
 * the word around an offset and preceding gives its end, with the comma, the space and an inner
 * apostrophe as the edge cases.
 */
package app.text.boundary;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TextBoundaryFinderTest {
    @Test
    public void findsWordAndPunctuationEdges() {
        TextBoundaryFinder finder = new TextBoundaryFinder(Locale.US, "Hello, world");
        // Offset 8 sits in "world", which spans 7 to 12, so following gives 7 and preceding gives
        // 12.
        assertEquals(7, finder.following(8));
        assertEquals(12, finder.preceding(8));
        // Offset 5 is just past "Hello", so following gives its start, 0.
        assertEquals(0, finder.following(5));
        assertEquals(6, finder.preceding(5)); // over the comma
        assertEquals(5, finder.following(6)); // back over the comma
        assertEquals(6, finder.preceding(6)); // on the space: no word, the offset itself
        assertEquals(0, finder.following(0));
        assertEquals(12, finder.preceding(12));
    }

    @Test
    public void anInnerApostropheStaysInsideItsWord() {
        TextBoundaryFinder finder = new TextBoundaryFinder(Locale.US, "Don't stop");
        // The apostrophe at 3 does not split the word: offsets 3 and 4 both give 0 and 5, the
        // edges of "Don't".
        assertEquals(0, finder.following(3));
        assertEquals(5, finder.preceding(3));
        assertEquals(0, finder.following(4));
        assertEquals(5, finder.preceding(4));
    }
}
