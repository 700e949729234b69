/*
 * Attaches listeners and a boolean flag to views through view tags, so no View subclass is needed.
 */
package app.view;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewKt;

import java.util.Iterator;

public abstract class ViewListeners {
    private static final int listenersTag = ResourceIds.listenersTagId;
    private static final int flagTag = ResourceIds.flagTagId;

    /**
     * Creates the holder on first use and stores it in the tag, so add and remove always act on
     * the same holder for a given view.
     */
    private static ListenerHolder getListenerHolder(View view) {
        ListenerHolder holder = (ListenerHolder) view.getTag(listenersTag);
        if (holder == null) {
            holder = new ListenerHolder();
            view.setTag(listenersTag, holder);
        }
        return holder;
    }

    /**
     * add a listener to a view
     */
    public static void addListener(View view, ViewListener listener) {
        getListenerHolder(view).addListener(listener);
    }

    /**
     * remove a listener from a view
     */
    public static void removeListener(View view, ViewListener listener) {
        getListenerHolder(view).removeListener(listener);
    }

    /**
     * test if a view is flagged
     */
    public static boolean getFlag(View view) {
        Object value = view.getTag(flagTag);
        // A missing tag or a non-Boolean value counts as not flagged.
        return value instanceof Boolean ? (Boolean) value : false;
    }

    /**
     * test if any ancestor of a view is flagged.
     */
    public static boolean hasFlaggedParent(View view) {
        // Ancestors start at the parent, so the view's own flag isn't checked, and parents that
        // aren't Views are skipped.
        for (Iterator<ViewParent> iterator = ViewKt.getAncestors(view).iterator(); iterator.hasNext();) {
            ViewParent p = iterator.next();
            if (p instanceof View && getFlag((View) p)) {
                return true;
            }
        }
        return false;
    }
}
