/*
 * Tests the fragment helpers and view bindings of BaseActivity through TeslaSceneActivity, the
 * subclass used as the host. changeContent and switchContent are checked while the activity is
 * alive and again after finish. The two generated bindings are inflated with the activity's
 * inflater.
 */
package com.app.devlib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.app.devlib.databinding.BottomFrgmentDialogLayoutBinding;
import com.app.devlib.databinding.WebviewLayoutBinding;
import com.app.ral.room.tesla.TeslaSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** Job 16: changeContent replaces, switchContent hides the old fragment and adds or shows the new one. */
    @Test
    public void changeAndSwitchContent() {
        TeslaSceneActivity a = Robolectric.buildActivity(TeslaSceneActivity.class).setup().get();
        Fragment one = new Fragment();
        Fragment two = new Fragment();
        a.changeContent(one, android.R.id.content);
        // Idling the main looper lets the committed transaction run before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(one.isAdded());
        assertEquals(android.R.id.content, a.contentId);

        a.switchContent(one, two);
        assertTrue(two.isAdded());
        assertEquals(android.R.id.content, two.getId());
        assertTrue(one.isHidden());
        assertFalse(two.isHidden());
        assertSame(two, a.fragment);

        // The three-argument form returns false when it moves to a different fragment, hiding the
        // old one and recording the new one in fragment. It returns true when both arguments are
        // the same fragment, and that fragment stays visible.
        assertFalse(a.switchContent(two, one, android.R.id.content));
        assertFalse(one.isHidden());
        assertTrue(two.isHidden());
        assertSame(one, a.fragment);
        assertTrue(a.switchContent(one, one, android.R.id.content));
        assertFalse(one.isHidden());

        // After finish, changeContent adds nothing, and switchContent returns false and leaves
        // visibility as it was, so two stays hidden.
        a.finish();
        Fragment three = new Fragment();
        a.changeContent(three, android.R.id.content);
        assertFalse(a.switchContent(one, two, android.R.id.content));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(three.isAdded());
        assertTrue(two.isHidden());
    }

    /** Job 16: both bindings inflate their layouts, attached to a parent on request. */
    @Test
    public void bindingsInflate() {
        TeslaSceneActivity a = Robolectric.buildActivity(TeslaSceneActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(a);
        WebviewLayoutBinding web = WebviewLayoutBinding.inflate(inflater);
        assertNotNull(web.getRoot());
        assertNotNull(web.backBtn);
        assertNotNull(web.progressabr);
        assertNotNull(web.titleTv);
        assertNotNull(web.topbar);
        assertNotNull(web.webview);
        FrameLayout parent = new FrameLayout(a);
        // With attachToParent true, the inflated root becomes the parent's first child, and the
        // binding's content field is that same root view.
        BottomFrgmentDialogLayoutBinding bottom = BottomFrgmentDialogLayoutBinding.inflate(inflater, parent, true);
        assertSame(bottom.getRoot(), bottom.content);
        assertSame(bottom.getRoot(), parent.getChildAt(0));
    }
}
