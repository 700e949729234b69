package androidx.core.view;

import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.core-ktx's View extensions: the served AAR would need its classes.jar,
 * androidx.core's and kotlin-stdlib on the compile path. Only getAncestors: the view's parents,
 * nearest first.
 */
public final class ViewKt {
    private ViewKt() {
    }

    public static Iterable<ViewParent> getAncestors(View view) {
        List<ViewParent> parents = new ArrayList<>();
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            parents.add(p);
        }
        return parents;
    }
}
