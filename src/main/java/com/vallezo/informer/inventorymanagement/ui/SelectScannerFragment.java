/*
 * Shows the scanners from the application config that have setup enabled and whose type is one of
 * the configurable types, in a RecyclerView backed by a ScannerAdapter. onCreateView filters the
 * config list and hands it to the adapter, and onResume asks the adapter to redraw. The loader
 * callbacks replace the adapter data when a load succeeds and only log when it fails.
 * ScannerLoader always returns a failed result with the not-implemented message, so any load
 * through it ends in the logging branch.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.ScannerAdapter;
import com.vallezo.informer.inventorymanagement.model.Scanner;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Select a scanner that we can download/configure
 */

public class SelectScannerFragment extends PreferenceFragment implements InformerLoaderCallbacks<List<Scanner>> {

    /**
     * Compared in onCreateView with Scanner.getScannerType(); a scanner whose type matches neither
     * constant is left off the list.
     */
    public static final String SCANNERTYPE_SYMBOL_TC70 = "symbol-tc70";
    public static final String SCANNERTYPE_SOCKET_MOBILE = "socket-mobile";
    private static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;

    /**
     * Package-private and null until onCreateView runs, which is why onResume checks it before
     * use.
     */
    ScannerAdapter mAdapter;

    /**
     * Scanner types that can be configured from this screen.
     */
    public Set<String> getConfigurableScannerTypes() {
        // A new set is built on every call, so a caller that changes the returned set does not
        // affect later calls; subclasses can override this public method to change which types
        // onCreateView keeps.
        return new HashSet<>(Arrays.asList(
                SCANNERTYPE_SYMBOL_TC70,
                SCANNERTYPE_SOCKET_MOBILE
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_select_scanner, container, false);
        // The loop below iterates this list directly, so the application config must supply a
        // non-null scanners list.
        List<Scanner> scanners = ((IIMApplication) getActivity().getApplication()).getApplicationConfig().scanners;

        Set<String> configurableScannerTypes = getConfigurableScannerTypes();
        List<Scanner> filteredScanners = new ArrayList<>();

        // Both tests must pass: a "symbol-tc70" scanner with setup enabled is kept, while a
        // "socket-mobile" scanner with setup disabled, or any enabled scanner of an unlisted type,
        // is dropped.
        for (Scanner scanner : scanners) {
            if (scanner.setupEnabled() && configurableScannerTypes.contains(scanner.getScannerType())) {
                filteredScanners.add(scanner);
            }
        }

        mAdapter = new ScannerAdapter(getActivity());
        RecyclerView scannerRecyclerView = (RecyclerView) view.findViewById(R.id.scanner_recycler_view);
        scannerRecyclerView.setHasFixedSize(true);
        scannerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        scannerRecyclerView.setAdapter(mAdapter);
        // The adapter is attached to the RecyclerView before it receives data, so the filtered
        // list is shown when the view is first laid out.
        mAdapter.setData(filteredScanners);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return to the screen; the data itself is not reloaded here.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<TaskResults<List<Scanner>>> onCreateLoader(int id, Bundle args) {
        return new ScannerLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Scanner>>> loader, TaskResults<List<Scanner>> results) {
        // On success the loader output replaces the list without the setupEnabled and type filter
        // used in onCreateView; on failure the adapter keeps whatever it already held.
        if (results.successful()) {
            mAdapter.setData(results.getOutput());
            mAdapter.notifyDataSetChanged();
        } else {
            TaskUtils.logError(results, LOGGER);
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<Scanner>>> loader) {
    }

    private static class ScannerLoader extends CatalogLoader<List<Scanner>> {
        ScannerLoader(Context context) {
            super(context);
        }

        @Override
        protected TaskResults<List<Scanner>> loadInBackground(InformerClient informerClient) {
            // The builder is only ever given a failure, so successful() is false for every result
            // this loader returns.
            TaskResultsBuilder<List<Scanner>> resultsBuilder = new TaskResultsBuilder<>();

            // loading scanners is not implemented, so this always fails
            return resultsBuilder
                    .setSuccessful(false)
                    .setMessage(getContext().getString(R.string.not_implemented))
                    .build();
        }
    }
}
