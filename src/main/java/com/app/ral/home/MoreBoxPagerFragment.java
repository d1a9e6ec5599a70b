/*
 * Shows one room's boxes as a two-column grid backed by MoreBoxAdapter. Columns are separated by a
 * 20dp gutter, with no spacing at the outer edges. The box list comes in through the constructor
 * and is handed to the adapter once the view is created.
 */
package com.app.ral.home;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.adapter.MoreBoxAdapter;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class MoreBoxPagerFragment extends BaseFragment {
    private RecyclerView box_listview;
    private MoreBoxAdapter adapter;
    /**
     * Stays null when the no-arg constructor is used; the adapter then reports zero items.
     */
    private List<BoxBean> boxBeans;

    public MoreBoxPagerFragment() {
    }

    public MoreBoxPagerFragment(List<BoxBean> boxBeans) {
        this.boxBeans = boxBeans;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        box_listview = getView(R.id.box_listview);
        RecyclerViewLayout.setRecyclerViewGrid(requireActivity(), box_listview, 2);
        adapter = new MoreBoxAdapter(requireActivity());
        adapter.setList(boxBeans);
        box_listview.setAdapter(adapter);
        box_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull @NotNull Rect outRect, @NonNull @NotNull View view, @NonNull @NotNull RecyclerView parent, @NonNull @NotNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // In the two-span grid, span index 0 is the left column and 1 the right. Each side
                // supplies half of the 20dp gap, so the halves meet in the middle. Where 20dp is
                // 60px, the left cell gets right=30 and the right cell gets left=30. Integer
                // division drops an odd pixel: 45px gives 22 per side.
                int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
                if (spanIndex % 2 == 0) {
                    outRect.left = 0;
                    outRect.right = Utils.dip2px(requireActivity(), 20) / 2;
                } else {
                    outRect.right = 0;
                    outRect.left = Utils.dip2px(requireActivity(), 20) / 2;
                }

            }
        });
    }

    @Override
    public int getContentView() {
        return R.layout.more_box_fragment;
    }
}
