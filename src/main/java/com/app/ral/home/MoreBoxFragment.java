/*
 * Shows the boxes grouped by room. Once the view exists, it asks BoxBiz for the room list. When
 * that arrives, it builds a ViewPager with one tab per room, and each page is a
 * MoreBoxPagerFragment listing that room's devices. The inner pager adapter reads roomBeans, so
 * the adapter is only attached after roomBeans has been replaced with the result.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.models.RoomBean;
import com.app.ral.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class MoreBoxFragment extends BaseFragment {
    private XTabLayout tabs;
    private ViewPager viewpager;
    /**
     * Starts empty and is replaced as a whole by each load result.
     */
    private List<RoomBean> roomBeans = new ArrayList<>();
    /**
     * Broadcast by MoreBoxAdapter when the selected box changes.
     */
    public static final String CHANGE_BOX_ACTION = "com.app.ral.CHANGE_BOX_ACTION";

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshBox();
    }

    void refreshBox(){
        BoxBiz.getBoxs(requireActivity(), (code, message, rooms) -> {
            // The callback can arrive after the fragment has been detached. requireActivity would
            // then throw, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            this.roomBeans = rooms;
            // View lookups and adapter setup are posted to the UI thread. Each call to refreshBox
            // builds a fresh adapter over the latest roomBeans.
            requireActivity().runOnUiThread(()->{
                tabs = view.findViewById(R.id.tabs);
                viewpager = view.findViewById(R.id.viewpager);
                viewpager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
                tabs.setupWithViewPager(viewpager);
            });
        });
    }

    @Override
    public int getContentView() {
        return R.layout.more_box_layout;
    }

    class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the devices list of the room at its position, and its tab title is
            // that room's houseName.
            return new MoreBoxPagerFragment(roomBeans.get(position).devices);
        }

        @Override
        public int getCount() {
            return roomBeans.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return roomBeans.get(position).houseName;
        }

        /**
         * POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged,
         * so all pages are rebuilt from roomBeans.
         */
        @Override
        public int getItemPosition(@NonNull @NotNull Object object) {
            //加上该方法，这样切换的效果才会生效
            return POSITION_NONE;
        }
    }
}
