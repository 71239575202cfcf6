/*
 * The fragment edits a receipt against a purchase order: a card that opens a PO picker, packing
 * slip and remarks fields, a child list of confirmed items, and a plus button for adding PO lines.
 * The hosting activity holds the receipt state, and every call casts it to ReceiptInterface,
 * ConfirmedItemHolder or POLineReceiver. Text edits are written straight into that state. The
 * activity's DataModelEvents, received while the fragment is resumed, redraw the views from it.
 * Each barcode scan runs a background database lookup that either selects or changes the PO or
 * adds one matching PO line.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for creating and updating a receipt against a purchase order
 */
public class ReceiveFragment extends AbstractCameraScanningFragment {

    /**
     * Made visible in onResume and again after each scan lookup finishes.
     */
    private FloatingActionButton fab;
    /**
     * Visible only while the confirmed items container holds no entries.
     */
    private TextView emptyText;
    private TextView poField;
    private EditText packingField;
    private EditText remarkField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receive, container, false);

        fab = v.findViewById(R.id.receive_fab);
        poField = v.findViewById(R.id.po_text);
        // The picker is added on top of the receive content, not swapped in, so this fragment's
        // views stay underneath. The back stack entry named after the picker's class lets Back
        // return here, and it also makes onEvent(ScanEvent) ignore scans while the picker is on
        // top.
        v.findViewById(R.id.po_card).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            SelectPurchaseOrderFragment fragment = new SelectPurchaseOrderFragment();
            fragment.setArguments(bundle);
            fragment.setEnterTransition(new Fade().setDuration(100));
            fragment.setExitTransition(new Fade().setDuration(100));
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.receive_content_container, fragment, SelectPurchaseOrderFragment.class.toString())
                    .addToBackStack(SelectPurchaseOrderFragment.class.toString())
                    .commit();
        });

        remarkField = v.findViewById(R.id.receive_remarks);
        remarkField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every keystroke copies the whole text into the activity, so the activity always
                // holds the field's current value.
                if(s != null) {
                    ((ReceiptInterface)getActivity()).setRemarks(s.toString());
                }
            }
        });

        packingField = v.findViewById(R.id.receive_packing);
        packingField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(s != null) {
                    ((ReceiptInterface)getActivity()).setPackingSlip(s.toString());
                }
            }
        });

        // The child manager restores its fragments when the view is recreated. Looking up the tag
        // first prevents a second ConfirmedItemFragment being stacked in the container.
        if(getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.receive_confirmeditems_container, new ConfirmedItemFragment(), ConfirmedItemFragment.class.getName())
                    .commit();
        }

        emptyText = v.findViewById(R.id.receive_empty_text);

        fab.setOnClickListener(view -> ReceiveFragment.this.onPlusClicked());

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflated through the activity's inflater; the confirm entry is handled as action_confirm
        // below.
        getActivity().getMenuInflater().inflate(R.menu.menu_checkmark, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_confirm:
                // Confirm only acts when the host is a ReceiveActivity; with any other host the
                // click is consumed and nothing happens.
                if(getActivity() instanceof ReceiveActivity) {
                    ((ReceiveActivity) getActivity()).tryComplete();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        fab.setVisibility(View.VISIBLE);

        // Events reach this fragment only between onResume and onPause. Any model changes made
        // while it was paused are caught up by the direct onEvent call below.
        EventBus.getDefault().register(this);

        if(((ReceiptInterface)getActivity()).isDataReady()) {
            // Passes a newly built event, so the handler redraws from whatever the activity
            // currently holds.
            onEvent(new DataModelEvent());
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    /**
     * User has clicked the add button. Adds PO lines if a purchase order has been selected.
     */
    public void onPlusClicked() {
        // Both the PO number and its site must be set; with either missing, nothing is added and a
        // toast is shown.
        if(((ReceiptInterface)getActivity()).getPoNum() != null && ((ReceiptInterface)getActivity()).getPoSite() != null) {
            ((ReceiptInterface)getActivity()).addPoLines();
        } else {
            Constants.INFORMER_APP_LOGGER.error("Could not add items to return - no PO");
            Toast.makeText(getContext(), R.string.no_purchase_order, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final DataModelEvent event) {
        // Event types are compared with Class.toString() strings, so senders must build the type
        // the same way. An event without a type refreshes every section. The cast relies on the
        // child fragment added in onCreateView.
        if(!event.hasType() || event.getType().equals(ConfirmedItemContainer.ConfirmedItem.class.toString())) {
            ((ConfirmedItemFragment) getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName())).refreshLayout();
            if(((ConfirmedItemContainer.ConfirmedItemHolder)getActivity()).getConfirmedItemsContainer().count() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
        if(!event.hasType() || event.getType().equals(PurchaseOrder.class.toString())) {
            // update the PO field
            poField.setText(((ReceiptInterface)getActivity()).getPoNum());
        }
        // Packing slip and remarks sync on every event, whatever its type. The equality check
        // skips setText when the text already matches, since setText fires the TextWatcher again
        // and resets the cursor. A null value from the activity leaves the field unchanged.
        if(((ReceiptInterface)getActivity()).getPackingSlip() != null && !((ReceiptInterface)getActivity()).getPackingSlip().equals(packingField.getText().toString())) {
            packingField.setText(((ReceiptInterface)getActivity()).getPackingSlip());
        }
        if(((ReceiptInterface)getActivity()).getRemarks() != null && !((ReceiptInterface)getActivity()).getRemarks().equals(remarkField.getText().toString())) {
            remarkField.setText(((ReceiptInterface)getActivity()).getRemarks());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ScanEvent event) {
        // Index of the top back stack entry. It is -1 when the stack is empty, and then the scan
        // is handled; otherwise the scan is handled only when the top entry is named after
        // ReceiveFragment.
        int backStackSize =  getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
        if(backStackSize < 0 || getFragmentManager().getBackStackEntryAt(backStackSize).getName().equals(ReceiveFragment.class.toString())) {
            final String data = event.getValue();
            // The default site falls back to an empty string when unset. These values are captured
            // on the main thread before the background task reads them.
            final String site = SharedPreferenceGetter.getUserPreferences(getContext()).getString("default_site", "");
            final String selectedPoNum = ((ReceiptInterface)getActivity()).getPoNum();
            final String selectedPoSite = ((ReceiptInterface)getActivity()).getPoSite();

            new InformerAsyncTask<Void, Void, ReceiveFragment.Response>(getContext()) {

                @Override
                protected TaskResults<Response> doInBackground(InformerClient informerClient, Void... voids) {
                    try {
                        // first check to see if the scanned value is a PO #
                        ReceiveFragment.Response response = new ReceiveFragment.Response();

                        // First the scanned value is tried as a PO number at the user's default
                        // site.
                        PurchaseOrder po = informerClient.getCatalogDao(PurchaseOrder.class)
                                .queryBuilder()
                                .where()
                                .eq("SITEID", new SelectArg(site))
                                .and()
                                .eq("PONUM", new SelectArg(data))
                                .queryForFirst();

                        response.hasPo = po != null;

                        if(response.hasPo) {
                            response.orgID = po.orgId;
                            response.revision = po.revisionNum;
                        }

                        // if a PO is selected, check its lines for the scanned item
                        if (selectedPoNum != null) {
                            // Then, if a PO is selected, its lines are searched for an item number
                            // equal to the scanned value.
                            List<POLine> poLines = informerClient.getCatalogDao(POLine.class)
                                    .queryBuilder()
                                    .where()
                                    .eq("SITEID", new SelectArg(selectedPoSite))
                                    .and()
                                    .eq("PONUM", selectedPoNum)
                                    .and()
                                    .eq("ITEMNUM", new SelectArg(data))
                                    .query();

                            response.numLines = poLines.size();
                            // Only an unambiguous match loads the line's item and inventory rows,
                            // so the receiver gets a fully populated line.
                            if(response.numLines == 1) {
                                response.singleResult = poLines.get(0);
                                informerClient.getCatalogDao(Item.class).refresh(response.singleResult.item);
                                informerClient.getCatalogDao(Inventory.class).refresh(response.singleResult.inventory);
                            }
                        }

                        return new TaskResultsBuilder<ReceiveFragment.Response>()
                                .setSuccessful(true)
                                .setOutput(response)
                                .build();
                    } catch(SQLException e) {
                        // A database failure becomes an unsuccessful result, which
                        // onPostClientExecute reports with a toast and a log entry.
                        return new TaskResultsBuilder<ReceiveFragment.Response>()
                                .setSuccessful(false)
                                .setException(e)
                                .build();
                    }
                }

                @Override
                protected void onPostClientExecute(TaskResults<ReceiveFragment.Response> results) {
                    // Branch order decides ambiguous scans, and it re-reads the activity's current
                    // PO rather than the captured one. With no PO selected, a scan that matches a
                    // PO selects it. With a PO selected, a scan that also matches exactly one of
                    // its lines adds that line, even when it is a PO number too. Two matching
                    // lines and no PO match show the multiple-match toast.
                    if (results.successful() && results.getOutput() != null) {
                        Response output = results.getOutput();
                        if(output.hasPo && ((ReceiptInterface)getActivity()).getPoNum() == null) {
                            // this is a new PO
                            ((ReceiptInterface)getActivity()).updatePurchaseOrder(site, data, output.orgID, output.revision);
                        } else if(output.numLines == 1) {
                            // this is an unambiguous PO line search result
                            ((SelectPOLineFragment.POLineReceiver)getActivity()).onPOLinesSelected(Collections.singletonList(output.singleResult));
                        } else if(output.hasPo) {
                            // the scanned value is a different PO
                            ((ReceiptInterface)getActivity()).updatePurchaseOrder(site, data, output.orgID, output.revision);
                        } else if(output.numLines == 0) {
                            // we got no results
                            Toast.makeText(getContext(), R.string.no_scan_match, Toast.LENGTH_LONG).show();
                        } else {
                            // we got more than one result
                            Toast.makeText(getContext(), R.string.multiple_scan_match, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached on a failed lookup or when no output was produced.
                        Toast.makeText(getContext(), R.string.error_while_scanning, Toast.LENGTH_LONG).show();
                        Constants.INFORMER_APP_LOGGER.error("Error occurred while scanning", results.getException());
                    }

                    fab.setVisibility(View.VISIBLE);

                    super.onPostClientExecute(results);
                }

            }.execute();
        }
    }

    /**
     * Carries lookup results from the background thread to the main thread. numLines stays 0 when
     * no PO was selected, singleResult is set only when numLines is 1, and orgID and revision only
     * when hasPo is true.
     */
    private static class Response {
        boolean hasPo;
        int numLines = 0;
        POLine singleResult;

        String orgID;
        String revision;
    }

    /**
     * The contract the hosting activity must meet. It owns the receipt's PO, remarks and packing
     * slip, and the fragment only reads and writes them through these calls.
     */
    public interface ReceiptInterface extends DataModelEvent.DataProvider {
        /**
         * Called from scans with the default site and the scanned value as the PO number, plus the
         * org and revision found for it.
         */
        void updatePurchaseOrder(String site, String poNum, String orgID, String revision);

        void setRemarks(String remarks);

        String getRemarks();

        void setPackingSlip(String packingSlip);

        String getPackingSlip();

        /**
         * Invoked by the plus button, and only after getPoNum and getPoSite both return non-null.
         */
        void addPoLines();

        String getPoNum();

        String getPoSite();
    }
}
