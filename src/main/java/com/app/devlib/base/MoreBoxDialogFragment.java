/*
 * Bottom dialog that hosts a sequence of child fragments in R.id.content, creating each one from
 * its class name by reflection. Children navigate by sending local broadcasts on
 * DIALOGFRAGMENT_ACTION with an int "action" extra and, when needed, FRAGMENT_PATH, so they can
 * switch screens or close the dialog without holding a reference to it. The receiver is registered
 * in onViewCreated and unregistered in onDestroy. The fragment field holds the visible child and
 * is the "from" side of every switch.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.R;
import com.app.devlib.app.App;
import com.app.devlib.util.Utils;

public class MoreBoxDialogFragment extends DialogFragment {
    /**
     * The child now shown; it stays null if the first class could not be loaded.
     */
    private Fragment fragment;
    /**
     * Root view from onCreateView; findViewById below works only after that has run.
     */
    public View view;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window dialogWindow = dialog.getWindow();
        // 去掉Dialog的padding
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        // An empty ColorDrawable makes the window background transparent, so only the layout
        // draws.
        dialogWindow.setBackgroundDrawable(new ColorDrawable());
        WindowManager.LayoutParams _lp = dialogWindow.getAttributes();
        // App.width is 0 until App.getScreenSize has run, so it must have been called first. For
        // example, a width of 1080 gives a height of 1080*500/375 = 1440; multiplying first avoids
        // integer 500/375 truncating to 1.
        _lp.width = App.width;
        // 高度按375:500的比例
        _lp.height = App.width * 500 / 375;
        _lp.gravity = Gravity.BOTTOM;

        dialogWindow.setAttributes(_lp);
        return dialog;
    }

    @Override
    public int getTheme() {
        //设置Dialog的样式
        return R.style.MyDialogStyleBottom;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are dropped and the window
        // attributes set in onCreateDialog decide the size.
        this.view = inflater.inflate(R.layout.bottom_frgment_dialog_layout, null);
        return view;
    }

    /**
     * The receiver is registered only with LocalBroadcastManager, so senders must use it too.
     */
    public static final String DIALOGFRAGMENT_ACTION = "com.app.devlib.base.moreboxdialogfragment_action";
    public static final String FRAGMENT_PATH = "fragment_path";
    public final static int ACTION_BACK = 0;
    public final static int ACTION_CLOSE = 1;
    public final static int ACTION_NEW = 2;

    /**
     * 0:返回上一个fragment,没有路径时关闭dialog
     * 1:关闭dialog
     * 2:切换fragment
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The keyboard is hidden before any navigation, whatever the action.
            Utils.hideSoftKeyboard(getActivity());
            // A missing action counts as ACTION_BACK, so an intent with no extras closes the
            // dialog because FRAGMENT_PATH is then empty. Values other than 0, 1 and 2 are
            // ignored.
            int action = intent.getIntExtra("action", ACTION_BACK);
            switch (action) {
                case ACTION_BACK: {
                    String fragmentPath = intent.getStringExtra(FRAGMENT_PATH);
                    if (TextUtils.isEmpty(fragmentPath)) {
                        dismiss();
                    } else {
                        // "Back" here creates a new instance of the named class instead of popping
                        // a stored one, and all the intent's extras become its arguments.
                        switchContent(fragmentPath, intent.getExtras());
                    }
                    break;
                }
                case ACTION_CLOSE: {
                    dismiss();
                    break;
                }
                case ACTION_NEW: {
                    String fragmentPath = intent.getStringExtra(FRAGMENT_PATH);
                    switchContent(fragmentPath, intent.getExtras());
                    break;
                }
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before the first child loads, so broadcasts that child sends are received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(DIALOGFRAGMENT_ACTION));
        super.onViewCreated(view, savedInstanceState);

        // The arguments must hold FRAGMENT_PATH, the full class name of a Fragment; the same
        // bundle is handed on to that child.
        // After a recreate the child fragment is restored, so the current one is looked up instead.
        String fragmentPath = getArguments().getString(FRAGMENT_PATH);
        // A null state means first creation, so the starting child is built from the arguments.
        if (savedInstanceState == null) {
            loadFragment(fragmentPath);
        } else {
            fragment = getChildFragmentManager().findFragmentById(R.id.content);
        }
    }

    private void loadFragment(String fragmentPath) {
        try {
            // The class needs a public no-argument constructor; any failure is only printed,
            // leaving fragment null and the container empty.
            fragment = (Fragment) Class.forName(fragmentPath).newInstance();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always builds a new instance, even for the class already shown, so from never equals to and
     * the switch always happens.
     */
    public void switchContent(String fragmentPath, Bundle bundle) {
        try {
            Fragment f = (Fragment) Class.forName(fragmentPath).newInstance();
            f.setArguments(bundle);
            switchContent(fragment, f, R.id.content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 替换Fragment
     */
    public boolean switchContent(Fragment from, Fragment to, int contentId) {
        if (getActivity().isFinishing()) {
            return false;
        }
        if (from != to) {
            fragment = to;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // A newly added child is visible without an explicit show. The previous child is only
            // hidden, so each switch leaves one more hidden fragment in the container. The commit
            // runs asynchronously and allows state loss.
            if (!to.isAdded()) {
                transaction.hide(from).add(contentId, to).commitAllowingStateLoss();
            } else {
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }

            return false;
        } else {
            return true;
        }
    }

    public <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onViewCreated; the receiver keeps receiving until the
        // fragment itself is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * 监听返回事件 执行fragment的回退
     */
    public void onBackPressed() {
        // Not a framework override, so it must be called explicitly. It pops every back-stack
        // entry above the first one and keeps that first one, because the flags are 0;
        // switchContent adds nothing to the back stack.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentManager.BackStackEntry firstBackStackEntry = fragmentManager.getBackStackEntryAt(0);
        if (firstBackStackEntry != null) {
            fragmentManager.popBackStack(firstBackStackEntry.getId(), 0);
        }
    }
}
