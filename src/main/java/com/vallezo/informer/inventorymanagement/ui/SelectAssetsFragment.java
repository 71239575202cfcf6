package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.AssetAdapter;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the assets of a rotating item: lists the assets standing in the host's balance (its site,
 * storeroom, item and bin), starts with the host's assets ticked and hands the ticked ones back
 * through {@link AssetsSelectionProvider#receiveAssetNums} when Select is pressed.
 */
public class SelectAssetsFragment extends Fragment implements InformerLoaderCallbacks<List<Asset>> {

    /**
     * Registered on the activity's LoaderManager, so it must differ from the other pickers' ids.
     */
    private static final int LOADER_NUM = 29;

    private AssetAdapter mAdapter;
    private TextView emptyState;

    /**
     * Implemented by the host activity.
     */
    public interface AssetsSelectionProvider {
        ArrayList<ConfirmedItemContainer.ConfirmedAsset> getInitialAssetNums();

        long getAssociatedBalanceId();

        void receiveAssetNums(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assets);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assetselect, container, false);

        mAdapter = new AssetAdapter();
        mAdapter.setSelected(((AssetsSelectionProvider) getActivity()).getInitialAssetNums());

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.asset_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        emptyState = (TextView) v.findViewById(R.id.asset_empty_state);

        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_multiselect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_select:
                ((AssetsSelectionProvider) getActivity()).receiveAssetNums(mAdapter.getAssetIds());
                return true;
            case R.id.action_select_all:
                mAdapter.toggleSelectAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
        super.onDestroy();
    }

    @Override
    public Loader<TaskResults<List<Asset>>> onCreateLoader(int id, Bundle args) {
        return new AssetLoader(getActivity(), ((AssetsSelectionProvider) getActivity()).getAssociatedBalanceId());
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Asset>>> loader, TaskResults<List<Asset>> results) {
        if (results.successful()) {
            mAdapter.setData(results.getOutput());
            mAdapter.notifyDataSetChanged();
            emptyState.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_assets_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<Asset>>> loader) {
    }

    /**
     * Loads the assets of the item that stand in the balance's site, storeroom and bin.
     */
    private static class AssetLoader extends CatalogLoader<List<Asset>> {

        private final long balanceId;

        AssetLoader(Context context, long balanceId) {
            super(context);
            this.balanceId = balanceId;
        }

        @Override
        protected TaskResults<List<Asset>> loadInBackground(InformerClient client) {
            try {
                Balance balance = client.<Balance, Long>getCatalogDao(Balance.class).queryBuilder()
                        .where().eq("recordid", balanceId).queryForFirst();
                Where<Asset, Long> where = client.<Asset, Long>getCatalogDao(Asset.class).queryBuilder()
                        .orderBy("assetnum", true)
                        .where().eq("siteid", new SelectArg(balance.siteId))
                        .and().eq("location", new SelectArg(balance.location))
                        .and().eq("itemnum", new SelectArg(balance.itemNum));
                if (balance.binNum == null) {
                    where.and().isNull("binnum");
                } else {
                    where.and().eq("binnum", new SelectArg(balance.binNum));
                }
                return new TaskResultsBuilder<List<Asset>>().setSuccessful(true).setOutput(where.query()).build();
            } catch (SQLException e) {
                return new TaskResultsBuilder<List<Asset>>()
                        .setMessage(getContext().getString(R.string.load_assets_failed))
                        .setException(e)
                        .build();
            }
        }
    }
}
