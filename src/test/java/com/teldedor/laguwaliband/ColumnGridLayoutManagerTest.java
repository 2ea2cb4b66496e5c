/*
 * Checks ColumnGridLayoutManager on an mdpi screen, where 1 dp equals 1 px. The span count stays
 * at the given 3 until layout gives a width. After layout at 1600 px it becomes 4, and it is 4
 * again after the view is removed and attached anew.
 */
package com.teldedor.laguwaliband;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void withAdaptiveColumnsTheSpanCountFollowsTheWidthOnceItIsKnown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);

        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // The width is not known before the first layout, so the count is still the given 3.
        assertEquals(3, manager.getSpanCount());
        // Idling the main looper runs the layout pass that fixes the width.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1600, recyclerView.getWidth());
        assertEquals(4, manager.getSpanCount());

        // Attached again, as when a screen's view is made anew: the count starts from the given 3.
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // A fresh layout after re-attaching must again settle on 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
