/*
 * Runs the screen for returning materials against a work order: it shows the chosen work order
 * number, hosts a child list of confirmed items, and lets the user pick a work order, add items or
 * confirm. The hosting activity holds the state: the fragment reads the work order site and number
 * from it through ReturnInterface and reports choices back through it. Between onResume and
 * onPause the fragment listens on EventBus. Data model events refresh the confirmed-item list, the
 * empty-state text and the work order field. Scan events run a background database lookup, then
 * either switch the work order or select one actual material.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.transition.Fade;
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
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity is cast to ReturnInterface, ConfirmedItemContainer.ConfirmedItemHolder,
 * SelectWorkOrderFragment.WorkOrderSelector and
 * SelectActualMaterialFragment.ActualMaterialsReceiver, so it must implement all four or a
 * ClassCastException is thrown.
 */
public class ReturnFragment extends AbstractCameraScanningFragment {

    private FloatingActionButton fab;
    private TextView emptyText;
    private TextView woField;

    /**
     * getWoSite and getWoNum return null while no work order is chosen, and the fab and scan
     * handling read null as "no work order"; isDataReady from DataProvider is checked in onResume.
     */
    public interface ReturnInterface extends DataModelEvent.DataProvider {
        String getWoSite();

        String getWoNum();

        void addReturnItems();
    }

    public ReturnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is never called and the checkmark action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_return, container, false);

        fab = (FloatingActionButton) v.findViewById(R.id.return_fab);
        woField = (TextView) v.findViewById(R.id.wo_text);

        View workOrderRow = v.findViewById(R.id.wo_card);


        // The work order picker is added on top of this screen in the activity's container, not in
        // place of it, with the ForReturns flag. It goes on the back stack so that back returns
        // here.
        workOrderRow.setOnClickListener(view -> {

            Bundle bundle = new Bundle();
            bundle.putBoolean("ForReturns", true);

            SelectWorkOrderFragment workOrderFragment = new SelectWorkOrderFragment();
            workOrderFragment.setArguments(bundle);
            workOrderFragment.setEnterTransition(new Fade().setDuration(100));
            workOrderFragment.setExitTransition(new Fade().setDuration(100));
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .add(R.id.return_content_container, workOrderFragment, SelectWorkOrderFragment.class.toString())
                    .addToBackStack(SelectWorkOrderFragment.class.toString())
                    .commit();
        });


        // After recreation the child manager restores the existing child, so adding it again would
        // create a duplicate; onEvent finds it by this same tag.
        if (getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.return_confirmeditems_container, new ConfirmedItemFragment(), ConfirmedItemFragment.class.getName())
                    .commit();
        }

        emptyText = (TextView) v.findViewById(R.id.return_empty_text);

        fab.setOnClickListener(view -> {
            // Both site and number are required before adding items; otherwise the field is
            // cleared, the error is logged and a toast is shown.
            if (((ReturnInterface) getActivity()).getWoSite() == null || ((ReturnInterface) getActivity()).getWoNum() == null) {
                woField.setText("");
                Constants.INFORMER_APP_LOGGER.error("Could not add items to return - no WO");
                Toast.makeText(getActivity(), R.string.no_work_order, Toast.LENGTH_LONG).show();
            } else {
                ((ReturnInterface) getActivity()).addReturnItems();
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_checkmark, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Breaks out to the final return true, so the home press counts as handled.
                getActivity().onBackPressed();
                break;
            case R.id.action_confirm:
                // Confirm is passed on only when the host is a ReturnActivity, but the press
                // counts as handled either way.
                if (getActivity() instanceof ReturnActivity) {
                    ((ReturnActivity) getActivity()).tryComplete();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        fab.setVisibility(View.VISIBLE);
        // Registering here and unregistering in onPause means only the visible fragment gets
        // events.
        EventBus.getDefault().register(this);
        // Data that finished loading before registration would have sent its event unseen, so an
        // untyped event is raised here to refresh both sections.
        if (((ReturnInterface) getActivity()).isDataReady()) {
            onEvent(new DataModelEvent());
        }

    }

    @Override
    public void onPause() {
        Util.hideKeyboard(getContext());
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        // An untyped event refreshes every section; a typed event refreshes only the matching
        // section, compared by the class toString.
        if (!event.hasType() || event.getType().equals(ConfirmedItemContainer.ConfirmedItem.class.toString())) {
            // Relies on the child added under this tag in onCreateView.
            ConfirmedItemFragment confirmedItemFragment = (ConfirmedItemFragment) getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName());
            confirmedItemFragment.refreshLayout();
            if (((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
        if (!event.hasType() || event.getType().equals(WorkOrder.class.toString())) {
            woField.setText(((ReturnInterface) getActivity()).getWoNum());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        // Scans are ignored while another fragment is on top. The scan goes ahead when the back
        // stack is empty (count 0 makes the first test false) or when the top entry's name is this
        // class's toString.
        int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount - 1 >= 0
                && !getFragmentManager().getBackStackEntryAt(backStackCount - 1).getName().equals(ReturnFragment.class.toString())) {
            return;
        }

        SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());

        final String data = event.getValue();
        // The scanned value is tried both as a work order number at the user's default site and as
        // an item number on the currently chosen work order.
        final String site = preferences.getString("default_site", "");
        final String woNum = ((ReturnInterface) getActivity()).getWoNum();
        final String woSite = ((ReturnInterface) getActivity()).getWoSite();

        // All inputs are captured as finals on the main thread before the background work starts.
        InformerAsyncTask<Void, Void, Response> task = new InformerAsyncTask<Void, Void, Response>(getContext()) {
            @Override
            protected TaskResults<Response> doInBackground(InformerClient informerClient, Void... params) {

                try {
                    Response r = new Response();
                    Dao<WorkOrder, Long> woDao = informerClient.getCatalogDao(WorkOrder.class);
                    WorkOrder wo = woDao.queryBuilder().where()
                            .eq("SITEID", new SelectArg(site))
                            .and()
                            .eq("WONUM", new SelectArg(data))
                            .queryForFirst();
                    r.hasWo = wo != null;
                    // Materials are looked up only when a work order is already chosen; otherwise
                    // numMaterials stays 0.
                    if (woNum != null) {
                        String issueType = preferences.getString("ISSUE", "ISSUE");
                        Dao<ActualMaterial, Long> amDao = informerClient.getCatalogDao(ActualMaterial.class);
                        List<ActualMaterial> actualMaterialList = amDao.queryBuilder().where()
                                .eq("SITEID", new SelectArg(woSite))
                                .and()
                                .eq("WONUM", new SelectArg(woNum))
                                .and()
                                .eq("ISSUETYPE", issueType)
                                .and()
                                .eq("ITEMNUM", new SelectArg(data))
                                .and()
                                .raw("(qtyreturned IS NULL OR qtyreturned < positivequantity)")
                                .query();
                        r.numMaterials = actualMaterialList.size();
                        // Only an exact single match is prepared for selection: a null returned
                        // quantity becomes 0, and its item and inventory rows are refreshed from
                        // the database.
                        if (r.numMaterials == 1) {
                            r.singleResult = actualMaterialList.get(0);
                            if (r.singleResult.qtyReturned == null) r.singleResult.qtyReturned = 0d;
                            informerClient.getCatalogDao(Item.class).refresh(r.singleResult.item);
                            informerClient.getCatalogDao(Inventory.class).refresh(r.singleResult.inventory);
                        }
                    }
                    return new TaskResultsBuilder<Response>()
                            .setSuccessful(true)
                            .setOutput(r)
                            .build();
                } catch (SQLException e) {
                    return new TaskResultsBuilder<Response>()
                            .setSuccessful(false)
                            .setException(e)
                            .build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<Response> results) {
                if (results.successful() && results.getOutput() != null) {
                    Response r = results.getOutput();
                    // Order of precedence: a scanned work order wins when none is chosen.
                    // Otherwise a single material match wins over a work order match. Example:
                    // with a work order chosen, hasWo true and numMaterials 1, the material is
                    // selected. Zero matches and two or more matches show different toasts.
                    if (r.hasWo && ((ReturnInterface) getActivity()).getWoNum() == null) {
                        ((SelectWorkOrderFragment.WorkOrderSelector) getActivity()).updateWorkOrder(site, data);
                    } else if (r.numMaterials == 1) {
                        // Wrapped in an ArrayList so the receiver gets a resizable list rather
                        // than the fixed-size one from Arrays.asList.
                        List<ActualMaterial> s = new ArrayList<>(Arrays.asList(r.singleResult));
                        ((SelectActualMaterialFragment.ActualMaterialsReceiver) getActivity()).selectActualMaterials(s);
                    } else if (r.hasWo) {
                        ((SelectWorkOrderFragment.WorkOrderSelector) getActivity()).updateWorkOrder(site, data);
                    } else if (r.numMaterials == 0) {
                        Toast.makeText(getContext(), R.string.no_scan_match, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), R.string.multiple_scan_match, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Covers both a failed task and a successful task with no output.
                    Toast.makeText(getContext(), R.string.error_while_scanning, Toast.LENGTH_LONG).show();
                    Constants.INFORMER_APP_LOGGER.error("Error occurred while scanning", results.getException());
                }

                // The fab is shown again whatever the outcome.
                fab.setVisibility(View.VISIBLE);
                super.onPostClientExecute(results);
            }};

        task.execute();
    }

    /**
     * Carries the lookup from the background thread to the UI thread. singleResult is set only
     * when numMaterials is exactly 1.
     */
    private static class Response {
        boolean hasWo;
        int numMaterials = 0;
        ActualMaterial singleResult;
    }
}
