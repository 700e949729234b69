/*
 * Holds the listeners of one view; ViewListeners keeps one instance in that view's listeners tag.
 */
package app.view;

import java.util.ArrayList;

final class ListenerHolder {
    private final ArrayList listeners = new ArrayList();

    public final void addListener(ViewListener updateListener) {
        this.listeners.add(updateListener);
    }

    public final void removeListener(ViewListener updateListener) {
        this.listeners.remove(updateListener);
    }
}
