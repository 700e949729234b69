package ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the UI toolkit's modifier: an ordered chain of elements. EMPTY holds none; then
 * appends another chain; elements reads the chain back.
 */
public interface UiModifier {
    UiModifier EMPTY = Collections::emptyList;

    List<Element> elements();

    default UiModifier then(UiModifier other) {
        List<Element> all = new ArrayList<>(elements());
        all.addAll(other.elements());
        List<Element> chain = Collections.unmodifiableList(all);
        return () -> chain;
    }

    /** One link of a chain. */
    interface Element extends UiModifier {
        @Override
        default List<Element> elements() {
            return Collections.singletonList(this);
        }
    }
}
