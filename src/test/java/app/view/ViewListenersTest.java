/*
 * Checks that a listener added to a view is kept in a ListenerHolder under a view tag. It also
 * checks that the flagged-ancestor lookup finds a flag set as a tag on a view further up the
 * hierarchy, but not a flag on the view itself.
 */
package app.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewListenersTest {
    @Test
    public void storesListenersAndFindsAFlaggedAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout outer = new FrameLayout(context);
        FrameLayout inner = new FrameLayout(context);
        View child = new View(context);
        outer.addView(inner);
        inner.addView(child);

        ViewListeners.addListener(child, new ViewListener() {
        });
        assertTrue(child.getTag(ResourceIds.listenersTagId) instanceof ListenerHolder);
        assertFalse(ViewListeners.hasFlaggedParent(child));

        // The flag is the boolean true stored under flagTagId, and outer sits two levels above
        // child.
        outer.setTag(ResourceIds.flagTagId, true);
        assertTrue(ViewListeners.getFlag(outer));
        assertTrue(ViewListeners.hasFlaggedParent(child));
        // Only ancestors count, so outer's own flag does not make it report a flagged parent.
        assertFalse(ViewListeners.hasFlaggedParent(outer));
    }
}
