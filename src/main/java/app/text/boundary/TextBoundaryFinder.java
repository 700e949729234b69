/*
 * Finds word or punctuation boundaries around an offset in a text for a given locale, using one
 * BoundaryIterator that spans the whole text. Each lookup first checks whether the nearby boundary
 * is punctuation, then takes either the punctuation result or the word result. When the iterator
 * returns -1, the offset itself is returned.
 */
package app.text.boundary;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class TextBoundaryFinder {

    private final BoundaryIterator iterator;

    public TextBoundaryFinder(@NotNull Locale locale, @NotNull CharSequence text) {
        Intrinsics.checkNotNullParameter(locale, "locale");
        Intrinsics.checkNotNullParameter(text, "text");
        iterator = new BoundaryIterator(text, 0, text.length(), locale);
    }

    /**
     * The boundary found here only decides between the punctuation lookup and the word lookup, and
     * both of those start again from offset.
     */
    public final int following(int offset) {
        int n;
        n = iterator.startBoundary(offset);
        if (iterator.isStartPunctuation(n)) {
            n = iterator.startOfPunctuation(offset);
        } else {
            n = iterator.startOfWord(offset);
        }

        if (n == -1) return offset;
        return n;
    }

    public final int preceding(int offset) {
        int boundary;
        int result;
        boundary = iterator.endBoundary(offset);
        if (iterator.isEndPunctuation(boundary)) {
            result = iterator.endOfPunctuation(offset);
        } else {
            result = iterator.endOfWord(offset);
        }

        if (result == -1) {
            return offset;
        }
        return result;
    }
}
