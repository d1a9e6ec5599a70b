/*
 * Tests the box chooser, a MoreBoxDialogFragment showing MoreBoxFragment inside a
 * TeslaSceneActivity, on top of the home screen's set-up. It covers rooms as tabs and boxes in
 * grids, and a change of box that is saved, broadcast and moves the MQTT subscriptions. It also
 * covers the actions sent by local broadcast, recreation, and dismissal before the box list
 * arrives. The test class itself subscribes to MqttMsgEvent to record the topics that reach it.
 */
package com.app.devlib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.TestSupport;
import com.app.devlib.app.App;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.home.MoreBoxFragment;
import com.app.ral.room.tesla.TeslaSceneActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MoreBoxDialogFragmentTest {
    private ActivityController<TeslaSceneActivity> controller;
    private FragmentActivity activity;
    /**
     * A thread-safe list, because the MQTT events may be posted on a thread other than the test's.
     */
    private final List<String> topics = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onMqtt(MqttMsgEvent e) {
        topics.add(((MQTTMsgBean) e.getData()).topic);
    }

    @Before
    public void setUp() throws Exception {
        // Logs in, loads the config and the boxes, selects EDGE001 and opens MQTT, so the dialog
        // has boxes to list.
        TestSupport.homeScreen();
        controller = Robolectric.buildActivity(TeslaSceneActivity.class).setup();
        activity = controller.get();
        App.getScreenSize(activity);
    }

    private MoreBoxDialogFragment open() {
        MoreBoxDialogFragment dialog = new MoreBoxDialogFragment();
        Bundle args = new Bundle();
        // FRAGMENT_PATH names the class of the first content page that the dialog hosts.
        args.putString(MoreBoxDialogFragment.FRAGMENT_PATH, MoreBoxFragment.class.getName());
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "box");
        return dialog;
    }

    private MoreBoxDialogFragment show() {
        MoreBoxDialogFragment dialog = open();
        // The dialog counts as ready only when its view exists and both room tabs are present,
        // which requires the box list's answer from the server.
        TestSupport.until(() -> dialog.view != null && ((XTabLayout) dialog.findViewById(R.id.tabs)).getTabCount() == 2);
        return dialog;
    }

    private void send(int action, String path) {
        Intent i = new Intent(MoreBoxDialogFragment.DIALOGFRAGMENT_ACTION).putExtra("action", action);
        // Without a path, the intent carries only the action.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(path == null ? i : i.putExtra(MoreBoxDialogFragment.FRAGMENT_PATH, path));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 10: one tab per room, the boxes in a grid; a tap on another box selects, saves and broadcasts it. */
    @Test
    public void choosesBox() {
        XTabLayout tabs = show().findViewById(R.id.tabs);
        assertEquals("客厅", tabs.getTabAt(0).getText());
        assertEquals("卧室", tabs.getTabAt(1).getText());
        List<Integer> status = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                status.add(i.getIntExtra("status", -1));
            }
        }, new IntentFilter(MoreBoxFragment.CHANGE_BOX_ACTION));
        ViewGroup pager = (ViewGroup) tabs.getRootView().findViewById(R.id.viewpager);
        List<String> names = new ArrayList<>();
        for (int p = 0; p < pager.getChildCount(); p++) {
            RecyclerView grid = pager.getChildAt(p).findViewById(R.id.box_listview);
            for (int i = 0; i < grid.getChildCount(); i++) {
                names.add(((TextView) grid.getChildAt(i).findViewById(R.id.box_title_tv)).getText().toString());
            }
        }
        assertEquals(List.of("客厅主网关", "客厅子网关", "卧室网关"), names);
        RecyclerView living = pager.getChildAt(0).findViewById(R.id.box_listview);
        // A tap on the first living-room box sends no change broadcast, as the empty status list
        // shows.
        living.getChildAt(0).findViewById(R.id.changebox_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.isEmpty());
        RecyclerView bedroom = pager.getChildAt(1).findViewById(R.id.box_listview);
        bedroom.getChildAt(0).findViewById(R.id.changebox_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EDGE003", App.selectBoxDeviceNo);
        assertEquals("EDGE003", SharedPrefUtils.obtainData(activity, "select_box", null));
        // Exactly one broadcast, with status 0, follows the change to the bedroom box.
        assertEquals(List.of(0), status);
        // the previous box's topics are dropped: only the new box's message comes through
        EventBus.getDefault().register(this);
        // Subscribing again after the change; a report is then published for both the old box and
        // the new box.
        MqttBiz.getInstance().subscribeTopics();
        MqttBiz.getInstance().publishMessage("/edge/EDGE001/properties/report", "{}");
        MqttBiz.getInstance().publishMessage("/edge/EDGE003/properties/report", "{}");
        TestSupport.until(() -> !topics.isEmpty());
        // Unregistered before the assert, so a failure leaves no subscriber on the default
        // EventBus.
        EventBus.getDefault().unregister(this);
        assertEquals(List.of("/edge/EDGE003/properties/report"), topics);
    }

    /** Job 10: ACTION_NEW switches the content; ACTION_CLOSE and ACTION_BACK without a path dismiss. */
    @Test
    public void actions() {
        MoreBoxDialogFragment dialog = show();
        send(MoreBoxDialogFragment.ACTION_NEW, Fragment.class.getName());
        List<Fragment> shown = dialog.getChildFragmentManager().getFragments();
        // The new page is the last fragment in the child manager, and the first page is hidden
        // rather than removed.
        assertEquals(Fragment.class, shown.get(shown.size() - 1).getClass());
        assertTrue(shown.get(0).isHidden());
        send(MoreBoxDialogFragment.ACTION_CLOSE, null);
        assertFalse(dialog.isAdded());
        MoreBoxDialogFragment second = show();
        // ACTION_BACK is tested on a second dialog, since ACTION_CLOSE has already removed the
        // first.
        send(MoreBoxDialogFragment.ACTION_BACK, null);
        assertFalse(second.isAdded());
    }

    /** Job 10: recreated, the chooser holds one content page with its rooms again; closed before the boxes arrive, it stays quiet. */
    @Test
    public void recreateAndEarlyClose() {
        show();
        // Recreation restores the dialog under its tag, box. Its rooms are loaded again, and only
        // one content page is present afterwards.
        controller.recreate();
        activity = controller.get();
        MoreBoxDialogFragment restored = (MoreBoxDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("box");
        TestSupport.until(() -> ((XTabLayout) restored.findViewById(R.id.tabs)).getTabCount() == 2);
        assertEquals(2, ((XTabLayout) restored.findViewById(R.id.tabs)).getTabCount());
        assertEquals(1, restored.getChildFragmentManager().getFragments().size());
        restored.dismiss();

        // open does not wait for the boxes, so the dismiss comes while the box list request is
        // still under way.
        MoreBoxDialogFragment early = open();
        shadowOf(Looper.getMainLooper()).idle();
        early.dismiss();
        // Makes the dismissal take effect at once instead of waiting on the looper.
        activity.getSupportFragmentManager().executePendingTransactions();
        // the box list's answer comes after the dialog has gone
        TestSupport.until(() -> !TestSupport.callsUnderWay());
        // The wait ends only when no request is running and its answer has been handled on the
        // main looper, yet the dialog must stay removed.
        assertFalse(early.isAdded());
    }
}
