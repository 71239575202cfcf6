/*
 * Shows the count filters from the application config as a plain list. Each time the view is
 * created, it fills a new FilterAdapter with those filters and attaches it to a vertical
 * RecyclerView with dividers between rows.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.FilterAdapter;
import com.vallezo.informer.tools.util.InformerFragSupport;

public class SelectCountFilterFragment extends InformerFragSupport {

    private FilterAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filterselect, container, false);

        mAdapter = new FilterAdapter();
        // The filters are read once per view creation. The cast requires the application object to
        // be an IIMApplication, or a ClassCastException is thrown here.
        mAdapter.setData(((IIMApplication) getContext().getApplicationContext()).getApplicationConfig().getFilters().filters);

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.filters_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        return rootView;
    }
}
