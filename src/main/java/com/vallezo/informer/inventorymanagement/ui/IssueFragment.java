/*
 * Runs the issue screen. It shows the chosen work order and person, holds a child list of
 * confirmed items, and opens the work order, person and balance pickers over the activity's
 * content container. The host activity is cast without checks to IssueInterface, to
 * ConfirmedItemContainer.ConfirmedItemHolder and, for the confirm action, to IssueActivity. While
 * resumed the fragment listens on the EventBus. A DataModelEvent re-reads the host's state into
 * the fields. A ScanEvent starts a background catalog lookup whose outcome sets the work order or
 * person, selects one balance, or opens a balance search filled with the scanned text.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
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
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Person;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IssueFragment extends AbstractCameraScanningFragment {

    private TextView woField, personField, emptyText;
    private FloatingActionButton fab;

    /**
     * The host activity implements this. The getters return null while nothing is chosen. The
     * update methods are called when a scan matches a work order or a person.
     */
    public interface IssueInterface extends DataModelEvent.DataProvider {
        void updateWorkOrder(String site, String workOrderNum);
        String getWoNum();
        void updatePerson(String person);
        String getPerson();
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // Without this, onCreateOptionsMenu is never called and the checkmark action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the checkmark menu, so items inflated by the activity or
        // earlier passes don't pile up.
        menu.clear();
        inflater.inflate(R.menu.menu_checkmark, menu);
        // This runs on every menu rebuild, including the one started by invalidateOptionsMenu in
        // onResume, so the empty-list hint is re-synced then too.
        updateEmptyItemsTextField();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.action_confirm:
                ((IssueActivity) getActivity()).tryComplete();
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_issue, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.issue_fab);

        personField = (TextView) rootView.findViewById(R.id.person_text);
        // The person picker is added over the activity container with a back-stack entry named by
        // the class's toString(), so Back returns here. Because that entry sits on top, scans are
        // ignored while the picker is open.
        rootView.findViewById(R.id.person_card).setOnClickListener(v -> {
            SelectPersonFragment dialog = new SelectPersonFragment();
            dialog.setEnterTransition(new Fade().setDuration(100));
            dialog.setExitTransition(new Fade().setDuration(100));
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.issue_content_container, dialog, SelectPersonFragment.class.toString())
                    .addToBackStack(SelectPersonFragment.class.toString())
                    .commit();
        });

        woField = (TextView) rootView.findViewById(R.id.wo_text);
        rootView.findViewById(R.id.wo_card).setOnClickListener(v -> {
            SelectWorkOrderFragment dialog = new SelectWorkOrderFragment();
            dialog.setEnterTransition(new Fade().setDuration(100));
            dialog.setExitTransition(new Fade().setDuration(100));
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.issue_content_container, dialog, SelectWorkOrderFragment.class.toString())
                    .addToBackStack(SelectWorkOrderFragment.class.toString())
                    .commit();
        });

        // After recreation the child manager has already restored this fragment, so it is added
        // only when missing to avoid a second copy. The getName() tag must match the lookup in
        // onEvent(DataModelEvent).
        if (getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(
                            R.id.issue_confirmeditems_container,
                            new ConfirmedItemFragment(),
                            ConfirmedItemFragment.class.getName()
                    )
                    .commit();
        }

        emptyText = (TextView) rootView.findViewById(R.id.issue_empty_text);

        // The keyboard is hidden first, then the balance picker opens with no search text and no
        // pre-filter.
        fab.setOnClickListener( v -> {
            Util.hideKeyboard(getActivity());
            addItem(null);
        });

        updateEmptyItemsTextField();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        fab.setVisibility(View.VISIBLE);
        // Registration is paired with the unregister in onPause, so events arrive only while
        // resumed. Registering twice in a row makes EventBus throw.
        EventBus.getDefault().register(this);
        getActivity().invalidateOptionsMenu();
        // Data that finished loading while this fragment was paused posted its event unseen. An
        // untyped event replays it and refreshes all three sections.
        if (((IssueInterface) getActivity()).isDataReady()) {
            onEvent(new DataModelEvent());
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Called by the FAB with null and by the scan handler with the scanned text. It first copies
     * the host's work order and person into the fields, then pushes SelectBalanceFragment with the
     * search text and work order as arguments.
     */
    public void addItem(String searchText) {
        woField.clearFocus();
        if (((IssueInterface) getActivity()).getWoNum() == null) {
            woField.setText("");
        } else {
            woField.setText(((IssueInterface) getActivity()).getWoNum());
        }
        personField.clearFocus();
        // A null person is shown as an empty field.
        personField.setText(((IssueInterface) getActivity()).getPerson() != null ? ((IssueInterface) getActivity()).getPerson() : "");
        SelectBalanceFragment dialog = new SelectBalanceFragment();
        Bundle bundle = new Bundle();
        if (searchText != null) {
            bundle.putString("EXTRA_SEARCH", searchText);
        }
        // "Wonum" is put only for a non-null, non-empty work order, so no key is sent when none is
        // chosen.
        if(((IssueInterface) getActivity()).getWoNum()!= null && !((IssueInterface) getActivity()).getWoNum().isEmpty()){
            bundle.putString("Wonum", ((IssueInterface) getActivity()).getWoNum());
        }
        dialog.setArguments(bundle);

        // The Slide transition class is only available from API 21, so older devices open the
        // picker without animation.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.setEnterTransition(new Slide().setDuration(300));
            dialog.setExitTransition(new Slide().setDuration(300));
            // This assumes the activity added this fragment under the
            // IssueFragment.class.toString() tag; the scan handler checks for the same name on the
            // back stack.
            getActivity().getSupportFragmentManager().findFragmentByTag(IssueFragment.class.toString())
                    .setExitTransition(new Slide().setDuration(300));
        }

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.issue_content_container, dialog, SelectBalanceFragment.class.toString())
                .addToBackStack(SelectBalanceFragment.class.toString())
                .commit();
        fab.setVisibility(View.VISIBLE);
    }

    /**
     * With a count of 0 the hint shows; with 3 items it is hidden.
     */
    private void updateEmptyItemsTextField() {
        emptyText.setVisibility(
                ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0 ?
                        View.VISIBLE :  View.GONE
        );
    }

    /**
     * An untyped event refreshes every section. A typed event refreshes only the section whose
     * class toString() equals the type, e.g. a Person event updates only the person field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        if (!event.hasType() || event.getType().equals(ConfirmedItemContainer.ConfirmedItem.class.toString())) {
            ((ConfirmedItemFragment) getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName())).refreshLayout();
            if (((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
        if (!event.hasType() || event.getType().equals(Person.class.toString())) {
            personField.setText(((IssueInterface) getActivity()).getPerson());
        }
        if (!event.hasType() || event.getType().equals(WorkOrder.class.toString())) {
            woField.setText(((IssueInterface) getActivity()).getWoNum());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        // Scans are handled only when the back stack is empty or its top entry is this fragment.
        // For example, with SelectBalanceFragment on top, the top name is that class's string and
        // the scan is dropped. An empty stack gives -1 and passes.
        int stackIndex = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
        if (stackIndex >= 0 && !getFragmentManager().getBackStackEntryAt(stackIndex).getName()
                .equals(IssueFragment.class.toString())) {
            return;
        }

        // These values are read on the main thread before the task starts. A work order chosen
        // while the lookup runs is not seen by the queries.
        final String data = event.getValue();
        SharedPreferences pref = SharedPreferenceGetter.getUserPreferences(getContext());
        // Missing preferences become "", so the site and storeroom filters then match only rows
        // with empty values.
        final String site = pref.getString("default_site", "");
        final String storeroom = pref.getString("default_storeroom", "");
        final String woNum = ((IssueInterface) getActivity()).getWoNum();

        // The queries run in doInBackground through the task's client, and the Response they fill
        // is applied to the UI in onPostClientExecute.
        new InformerAsyncTask<Void, Void, Response>(getContext()) {

            @Override
            protected TaskResults<Response> doInBackground(final InformerClient client, Void... params) {
                try {
                    Response response =  new Response();
                    {
                        // A work order must match both the default site and the scanned number.
                        // The person lookup below matches PERSONID only, with no site filter.
                        WorkOrder w = client.getCatalogDao(WorkOrder.class).queryBuilder()
                                .where().eq("SITEID", new SelectArg(site))
                                .and().eq("WONUM", new SelectArg(data))
                                .queryForFirst();
                        response.hasWo = w != null;
                    }
                    {
                        Person p = client.getCatalogDao(Person.class).queryBuilder()
                                .where().eq("PERSONID", new SelectArg(data))
                                .queryForFirst();
                        response.hasPerson = p != null;
                    }
                    List<Balance> balances = new ArrayList<>();
                    // Planned materials are searched only when a work order is set. Each planned
                    // row for this work order, site, storeroom and item number is joined to its
                    // balance via inventoryid. Its reserved quantity, reservation record id and
                    // resType ("" when null) are copied onto the balance.
                    if (!TextUtils.isEmpty(woNum)) {
                        for (PlannedMaterial material : client.getCatalogDao(PlannedMaterial.class)
                                .queryBuilder()
                                .orderBy("description", true)
                                .where().eq("siteid", new SelectArg(site))
                                .and().eq("location", new SelectArg(storeroom))
                                .and().eq("itemnum", new SelectArg(data))
                                .and().eq("wonum", woNum)
                                .query()) {
                            Balance b = client.getCatalogDao(Balance.class).queryBuilder()
                                    .where().eq("inventoryid", material.inventoryId)
                                    .queryForFirst();
                            if (b != null) {
                                b.plannedQty = material.reservedQty;
                                b.invReseveIdLocal = material.getRecordId();
                                b.resType = ObjUtils.defaultIfNull(material.resType, "");
                                balances.add(b);
                            }
                        }
                    }
                    // Exactly one planned balance is used directly. Zero or several fall through
                    // to the general item and bin lookups, and those results carry no planned
                    // data.
                    if (balances.size() == 1) {
                        response.singleResult = balances.get(0);
                        response.numItems = 1;
                        response.numBins = 0;
                    } else {
                        {
                            com.vallezo.informer.inventorymanagement.model.Item item = client.getCatalogDao(
                                    com.vallezo.informer.inventorymanagement.model.Item.class)
                                    .queryBuilder()
                                    .where().eq("ITEMNUM", new SelectArg(data))
                                    .queryForFirst();
                            if (item != null) {
                                List<Balance> itemBalances = client.getCatalogDao(Balance.class)
                                        .queryBuilder()
                                        .where()
                                        .eq("ITEMNUM", new SelectArg(data))
                                        .and()
                                        .eq("SITEID", new SelectArg(site))
                                        .and()
                                        .eq("LOCATION", new SelectArg(storeroom))
                                        .query();
                                // Balances with curBal at or below zero are removed in place. The
                                // i-- keeps the index on the element that shifted down. For
                                // example, [5, 0, 0, 3] removes index 1 twice and ends as [5, 3].
                                for (int i = 0; i < itemBalances.size(); ++i) {
                                    if (itemBalances.get(i).curBal <= 0.0) {
                                        itemBalances.remove(i--);
                                    }
                                }
                                // Only exactly one in-stock balance becomes the single result. An
                                // unknown item number gives 0.
                                response.numItems = itemBalances.size();
                                if (response.numItems == 1) {
                                    response.singleResult = itemBalances.get(0);
                                }
                            } else {
                                response.numItems = 0;
                            }
                        }

                        {
                            // Bin balances are counted even at zero stock. A single bin balance is
                            // chosen only when no item balances matched, so an item match takes
                            // priority.
                            List<Balance> binBalances = client.getCatalogDao(Balance.class)
                                    .queryBuilder()
                                    .where()
                                    .eq("BINNUM", new SelectArg(data))
                                    .and()
                                    .eq("SITEID", new SelectArg(site))
                                    .and()
                                    .eq("LOCATION", new SelectArg(storeroom))
                                    .query();
                            response.numBins = binBalances.size();
                            if (response.numItems == 0 && response.numBins == 1) {
                                response.singleResult = binBalances.get(0);
                            }
                        }
                    }
                    // The ORMLite refresh loads the item and inventory foreign objects, so the
                    // balance handed to the receiver carries their fields and not just their ids.
                    if (response.singleResult != null) {
                        client.getCatalogDao(com.vallezo.informer.inventorymanagement.model.Item.class)
                                .refresh(response.singleResult.item);
                        client.getCatalogDao(Inventory.class).refresh(response.singleResult.inventory);
                    }
                    return new TaskResultsBuilder<Response>()
                            .setSuccessful(true)
                            .setOutput(response)
                            .build();

                } catch (SQLException e) {
                    // A database error becomes an unsuccessful result that onPostClientExecute
                    // reports with a toast and a log entry.
                    return new TaskResultsBuilder<Response>().setSuccessful(false).setException(e).build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<Response> results) {
                // If the fragment is detached there is nothing to update, but super still runs so
                // the task's base handling completes.
                if (getActivity() == null) {
                    super.onPostClientExecute(results);
                    return;
                }
                if (results.successful() && results.getOutput() != null) {
                    Response response = results.getOutput();
                    // Order matters. An unset work order is filled first, then an unset person,
                    // then stock matches. Only after that can a work-order or person match replace
                    // an already chosen value. For example, scanning a code that is both a WONUM
                    // and an ITEMNUM with no work order set picks the work order.
                    if (((IssueInterface) getActivity()).getWoNum() == null && response.hasWo) {
                        ((IssueInterface) getActivity()).updateWorkOrder(site, data);
                    } else if (((IssueInterface) getActivity()).getPerson() == null && response.hasPerson) {
                        ((IssueInterface) getActivity()).updatePerson(data);
                    } else if (response.numBins > 0 || response.numItems > 0) {
                        // A single balance goes straight to the context as a BalanceReceiver.
                        // Several candidates reopen the balance picker searching for the scanned
                        // text.
                        if (response.singleResult != null) {
                            Balance balance = response.singleResult;
                            ((SelectBalanceFragment.BalanceReceiver) getContext()).onBalanceSelected(balance);
                        } else {
                            addItem(data);
                        }
                    } else if (response.hasWo) {
                        ((IssueInterface) getActivity()).updateWorkOrder(site, data);
                    } else if (response.hasPerson) {
                        ((IssueInterface) getActivity()).updatePerson(data);
                    } else {
                        Toast.makeText(getContext(), R.string.no_scan_match, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // This branch covers both a failed task and a successful one with no output.
                    Toast.makeText(getContext(), R.string.error_while_scanning, Toast.LENGTH_LONG).show();
                    Constants.INFORMER_APP_LOGGER.error("Error occurred while scanning", results.getException());
                }
                // Whatever the outcome, focus, FAB visibility and the empty hint are reset before
                // the base handling.
                woField.clearFocus();
                personField.clearFocus();
                fab.setVisibility(View.VISIBLE);
                updateEmptyItemsTextField();
                super.onPostClientExecute(results);
            }
        }.execute();
    }

    /**
     * Filled in doInBackground. numItems counts in-stock item balances (1 for a planned match) and
     * numBins counts bin balances. singleResult is set only when one candidate was chosen.
     */
    private static class Response {
        int numItems, numBins;
        boolean hasPerson, hasWo;
        Balance singleResult;
    }
}
