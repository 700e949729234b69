package app.text.boundary;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Word and punctuation boundaries of text[start, end) by the locale's word BreakIterator. Offsets
 * are positions in the whole text; -1 means no boundary.
 */
final class BoundaryIterator {
    private final CharSequence text;
    private final int start;
    private final int end;
    private final BreakIterator words;

    BoundaryIterator(CharSequence text, int start, int end, Locale locale) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.words = BreakIterator.getWordInstance(locale);
        this.words.setText(text.toString());
    }

    /** The boundary before offset. */
    int startBoundary(int offset) {
        return words.preceding(offset);
    }

    /** The boundary after offset. */
    int endBoundary(int offset) {
        return words.following(offset);
    }

    /** Whether the character at offset is punctuation. */
    boolean isStartPunctuation(int offset) {
        return offset >= start && offset < end && isPunctuation(Character.codePointAt(text, offset));
    }

    /** Whether the character before offset is punctuation. */
    boolean isEndPunctuation(int offset) {
        return offset > start && offset <= end && isPunctuation(Character.codePointBefore(text, offset));
    }

    /** Where the run of punctuation ending at offset begins. */
    int startOfPunctuation(int offset) {
        while (isEndPunctuation(offset)) {
            offset -= Character.charCount(Character.codePointBefore(text, offset));
        }
        return offset;
    }

    /** Where the run of punctuation beginning at offset ends. */
    int endOfPunctuation(int offset) {
        while (isStartPunctuation(offset)) {
            offset += Character.charCount(Character.codePointAt(text, offset));
        }
        return offset;
    }

    /**
     * The start of the word offset is in or ends; between two words, the earlier one. The offset
     * itself when a word only starts there, -1 when no word touches it.
     */
    int startOfWord(int offset) {
        if (offset > start && isWordChar(Character.codePointBefore(text, offset))) {
            return words.preceding(offset);
        }
        if (offset < end && isWordChar(Character.codePointAt(text, offset))) {
            return words.isBoundary(offset) ? offset : words.preceding(offset);
        }
        return -1;
    }

    /**
     * The end of the word offset is in or starts; between two words, the later one. The offset
     * itself when a word only ends there, -1 when no word touches it.
     */
    int endOfWord(int offset) {
        if (offset < end && isWordChar(Character.codePointAt(text, offset))) {
            return words.following(offset);
        }
        if (offset > start && isWordChar(Character.codePointBefore(text, offset))) {
            return words.isBoundary(offset) ? offset : words.following(offset);
        }
        return -1;
    }

    private static boolean isWordChar(int codePoint) {
        return Character.isLetterOrDigit(codePoint);
    }

    private static boolean isPunctuation(int codePoint) {
        switch (Character.getType(codePoint)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return true;
            default:
                return false;
        }
    }
}
