/*
 * Shows popular users in a three-column grid. onViewCreated creates a DateService, hands it to
 * PopularUserAdapter, and sets up the grid with the same spacing on all four sides. refreshList
 * delegates to the adapter's refresh, and onDestroy releases the service.
 */
package com.valvaro.wink.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvaro.wink.R;
import com.valvaro.wink.adapter.PopularUserAdapter;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.widget.CustomGridLayoutManager;
import com.valvaro.wink.widget.ItemSpacingDecoration;

public class PopularFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private PopularUserAdapter adapter;
    private IDateService dateService;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_popular, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateService = new DateService(getActivity());
        // The adapter receives the same service instance that onDestroy later releases.
        adapter = new PopularUserAdapter(getActivity(), dateService);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_user);
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        int divider = getResources().getDimensionPixelSize(R.dimen.divier_nearby_list);
        // The nearby-list divider size is applied to every side of each cell, unlike the nearby
        // list, which uses it only on one side.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(divider, divider, divider, divider));
    }

    /**
     * Depends on onViewCreated having created the adapter; before that, adapter is still null.
     */
    public void refreshList() {
        adapter.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dateService.release();
    }
}
