package app.view;

import androidx.annotation.IdRes;

/**
 * View.setTag(int, Object) needs real resource ids as keys, hence these R.id values.
 */
public abstract class ResourceIds {
    /**
     * The id of the tag used to store view listeners.
     */
    @IdRes
    public static final int listenersTagId = R.id.listeners;
    /**
     * The id of the tag used to flag a view.
     */
    @IdRes
    public static final int flagTagId = R.id.flag;
}
