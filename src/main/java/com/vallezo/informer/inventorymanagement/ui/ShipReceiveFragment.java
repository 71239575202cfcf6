/*
 * Lets the user pick a shipment and its lines to receive, and also accepts barcode scans, then
 * checks the confirmed items before handing the receipt to the host activity. The host activity
 * holds the selected shipment and the confirmed items, so it must implement
 * ShipmentReceiptInterface, ConfirmedItemContainer.ConfirmedItemHolder and
 * SelectShipmentLineFragment.ShipmentLineReceiver, or the casts here fail. Picking a shipment or
 * lines opens a picker fragment over the activity's content container. DataModelEvent and
 * ScanEvent arrive on the main thread. A scan first runs two database lookups on a background
 * task, then chooses one outcome on the main thread.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.Shipment;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The three show* flags all return true here, so the to-lot check in tryComplete always applies.
 */
public class ShipReceiveFragment extends AbstractCameraScanningFragment {
    /**
     * Callbacks the host activity provides; the selected shipment lives there and this fragment
     * only mirrors it into shipField.
     */
    public interface ShipmentReceiptInterface extends DataModelEvent.DataProvider {

        String getShipSite();

        String getShipNum();

        Long getShipId();

        void completeReceive();

        void updateShipmentData(String site, String shipNum, String orgID, long id);
    }

    private TextView emptyText;
    private TextView shipField;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shipreceive, container, false);

        fab = (FloatingActionButton) view.findViewById(R.id.shipreceive_fab);
        shipField = (TextView) view.findViewById(R.id.shipment_text);

        // Tapping the shipment card opens the shipment picker on the activity's back stack, so
        // Back returns here.
        view.findViewById(R.id.shipment_card).setOnClickListener(v -> {
            SelectShipmentFragment fragment = new SelectShipmentFragment();
            fragment.setEnterTransition(new Fade().setDuration(100));
            fragment.setExitTransition(new Fade().setDuration(100));

            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.ship_content_container, fragment, SelectShipmentFragment.class.toString())
                    .addToBackStack(SelectShipmentFragment.class.toString())
                    .commit();
        });

        // The child manager restores its fragments after recreation, so the tag lookup stops a
        // second ConfirmedItemFragment from being added; onEvent later finds it by this same tag.
        if (getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName()) == null) {
            ConfirmedItemFragment fragment = new ConfirmedItemFragment();

            getChildFragmentManager().beginTransaction()
                    .add(R.id.shipreceive_confirmeditems_container, fragment, ConfirmedItemFragment.class.getName())
                    .commit();
        }

        emptyText = (TextView) view.findViewById(R.id.shipreceive_empty_text);

        // The button only opens the line picker, and fails with a toast when no shipment is
        // selected.
        fab.setOnClickListener((v) -> {
            onPlusClicked();
            Util.hideKeyboard(getActivity());
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fab.setVisibility(View.VISIBLE);

        // Redraws from the activity's current data with an untyped event, which refreshes both the
        // item list and the shipment text.
        if (((ShipmentReceiptInterface) getActivity()).isDataReady()) {
            onEvent(new DataModelEvent());
        }
    }

    public void onPlusClicked() {
        // A shipment needs both a site and an id, because the line picker queries by shipment id.
        if (((ShipmentReceiptInterface) getActivity()).getShipSite() == null || ((ShipmentReceiptInterface) getActivity()).getShipId() == null) {
            shipField.setText("");
            Constants.INFORMER_APP_LOGGER.error("Could not add items to ship - no Shipment");
            Toast.makeText(getContext(), R.string.no_shipment, Toast.LENGTH_LONG).show();
            return;
        }

        shipField.setText(((ShipmentReceiptInterface) getActivity()).getShipNum());
        shipField.clearFocus();

        SelectShipmentLineFragment fragment = new SelectShipmentLineFragment();
        Bundle args = new Bundle();
        // The picker reads the shipment id from the "ShipmentID" argument.
        args.putLong("ShipmentID", ((ShipmentReceiptInterface) getActivity()).getShipId());
        fragment.setArguments(args);
        fragment.setEnterTransition(new Fade().setDuration(100));
        fragment.setExitTransition(new Fade().setDuration(100));

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.ship_content_container, fragment, SelectShipmentLineFragment.class.toString())
                .addToBackStack(SelectShipmentLineFragment.class.toString())
                .commit();
    }

    /**
     * Runs the checks in order and stops at the first failure with a toast or dialog;
     * completeReceive is called only when every item passes all of them.
     */
    public void tryComplete() {
        if (TextUtils.isEmpty(((ShipmentReceiptInterface) getActivity()).getShipNum())) {
            Toast.makeText(getContext(), R.string.no_shipment, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Tried to Receive Shipment - no Shipment");
            return;
        }

        // An empty container can't be received, so it is rejected before the per-item loop.
        if (((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0) {
            Toast.makeText(getContext(), R.string.no_items_to_receive, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Tried to Receive Shipment - no items");
            return;
        }

        for (ConfirmedItemContainer.ConfirmedItem confirmedItem : ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().getItems()) {
            if (confirmedItem.qty <= 0) {
                Toast.makeText(getContext(), R.string.receive_zero_quantity, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Receive Shipment - zero qty item");
                return;
            }

            // Lot-tracked items ("LOT" lot type) need a to-lot value, since showToLot is always
            // true here.
            if (showToLot() && "LOT".equals(confirmedItem.lotType) && TextUtils.isEmpty(confirmedItem.toLot)) {
                Toast.makeText(getContext(), R.string.require_tolot_warning, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("ToLot requires a value.");
                return;
            }

            // Compares against what is still open on the line; for example toReceiveQty 10 and
            // receivedQty 4 leave 6, so a qty of 7 opens the dialog and 6 passes.
            if (confirmedItem.qty > confirmedItem.toReceiveQty - confirmedItem.receivedQty) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.quantity_too_great)
                        .setMessage(getString(R.string.receiving_too_many, confirmedItem.itemNum))
                        .setPositiveButton(R.string.ok, (d, a) -> d.dismiss())
                        .show();
                return;
            }
        }

        ((ShipmentReceiptInterface) getActivity()).completeReceive();
    }

    /**
     * Updates only the text field; the caller also pushes the same values to the activity.
     */
    private void updateShipmentData(String site, String shipNum, String orgID, Long shipID) {
        if (site == null) return;
        // Needs a site and at least one of number or id.
        if (shipNum == null && shipID == null) return;

        // Falls back to showing the id, so shipNum null with shipID 42 displays "42".
        shipField.setText(shipNum == null ? "" + shipID : shipNum);
        shipField.clearFocus();
    }

    /**
     * An event with no type means everything changed; a typed event refreshes only the matching
     * part.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        // Depends on the child fragment added in onCreateView under this tag.
        if (!event.hasType() || event.getType().equals(ConfirmedItemContainer.ConfirmedItem.class.toString())) {
            ((ConfirmedItemFragment) getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName())).refreshLayout();

            if (((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }

        if (!event.hasType() || event.getType().equals(Shipment.class.toString())) {
            shipField.setText(((ShipmentReceiptInterface) getActivity()).getShipNum());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        // Only handle scans while this screen is the top of the back stack
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1 >= 0) {
            // Scans are ignored unless the top back-stack entry is named "ShipFragment"; with an
            // empty back stack the scan is handled.
            if (!getFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("ShipFragment")) {
                return;
            }
        }

        final String data = event.getValue();

        // Both lookups filter by the user's default site, with an empty string when none is set.
        final String site = SharedPreferenceGetter.getUserPreferences(getContext()).getString("default_site", "");
        // Read on the main thread before the task starts, so the background lookup uses the
        // shipment selected at scan time.
        final Long selectedShipId = ((ShipmentReceiptInterface) getActivity()).getShipId();

        new InformerAsyncTask<Void, Void, Response>(getContext()) {
            @Override
            protected TaskResults<Response> doInBackground(InformerClient client, Void... arg) {
                TaskResults<Response> result;
                try {
                    Response response = new Response();

                    // The scanned value is first tried as a shipment number.
                    Shipment shipment = client.getCatalogDao(Shipment.class).queryBuilder().where()
                            .eq("SITEID", site).and()
                            .eq("SHIPMENTNUM", data)
                            .queryForFirst();

                    response.hasShipment = shipment != null;

                    if (shipment != null) {
                        response.orgID = shipment.orgId;
                        response.ship_num = shipment.shipmentNum;
                        response.ship_id = shipment.getRecordId();
                    }

                    // The same value is then tried as an item number among the lines of the
                    // selected shipment; with nothing selected numLines stays 0.
                    if (selectedShipId != null) {
                        List<ShipmentLine> lines = client.getCatalogDao(ShipmentLine.class).queryBuilder().where()
                                .eq("siteid", site).and()
                                .eq("shipmentid", selectedShipId).and()
                                .eq("itemnum", data)
                                .query();

                        response.numLines = lines.size();

                        // The item is loaded only when exactly one line matches, since only that
                        // case passes the line on.
                        if (response.numLines == 1) {
                            response.singleResult = lines.get(0);
                            // The line's item is refreshed from its own table so its details are
                            // loaded before the line is handed on.
                            client.getCatalogDao(Item.class).refresh(response.singleResult.item);
                        }
                    }

                    result = new TaskResultsBuilder<Response>().setSuccessful(true).setOutput(response).build();

                } catch (SQLException ex) {
                    result = new TaskResultsBuilder<Response>().setSuccessful(false).setException(ex).build();
                }

                return result;
            }

            @Override
            protected void onPostClientExecute(TaskResults<Response> result) {
                // A failed query or missing output ends in the error toast and log.
                if (result.successful() && result.getOutput() != null) {
                    Response response = result.getOutput();

                    // Outcome priority: with no shipment selected, a matching shipment number
                    // selects it, even if lines also matched.
                    if (response.hasShipment && (((ShipmentReceiptInterface) getActivity()).getShipNum() == null || ((ShipmentReceiptInterface) getActivity()).getShipId() == null)) {
                        updateShipmentData(site, response.ship_num, response.orgID, response.ship_id);
                        ((ShipmentReceiptInterface) getActivity()).updateShipmentData(site, response.ship_num, response.orgID, response.ship_id);
                    } else if (response.numLines == 1) {
                        // Exactly one line matches the scanned item on the selected shipment, so
                        // it goes straight to the activity as if picked by hand.
                        ShipmentLine line = response.singleResult;

                        ((SelectShipmentLineFragment.ShipmentLineReceiver) getActivity()).onShipmentLinesSelected(Collections.singletonList(line));
                    } else if (response.hasShipment) {
                        // A shipment is already selected and no single line matched, so a matching
                        // shipment number switches to that shipment.
                        updateShipmentData(site, response.ship_num, response.orgID, response.ship_id);
                        ((ShipmentReceiptInterface) getActivity()).updateShipmentData(site, response.ship_num, response.orgID, response.ship_id);
                    } else if (response.numLines == 0) {
                        // No shipment and no line matched.
                        Toast.makeText(getContext(), R.string.no_scan_match, Toast.LENGTH_LONG).show();
                    } else {
                        // Two or more lines share the scanned item number, so none is chosen.
                        Toast.makeText(getContext(), R.string.multiple_scan_match, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.error_while_scanning, Toast.LENGTH_LONG).show();
                    Constants.INFORMER_APP_LOGGER.error("Error occurred while scanning", result.getException());
                }
                // The button is shown again after every scan result, whether it succeeded or
                // failed.
                fab.setVisibility(View.VISIBLE);
                super.onPostClientExecute(result);
            }
        }.execute();
    }

    /**
     * Constant flags that other code can query; the fragment's own checks use only showToLot.
     */
    public boolean showChargeTo() {
        return true;
    }

    public boolean showToLot() {
        return true;
    }

    public boolean showToLotInput() {
        return true;
    }

    /**
     * Carries results from the background lookup to onPostClientExecute.
     */
    private static class Response {
        boolean hasShipment;
        String orgID;
        /**
         * A primitive, so the value handed on is never null; it stays 0 when no shipment matched,
         * but then hasShipment is false and the field is unused.
         */
        long ship_id;
        String ship_num;
        ShipmentLine singleResult;
        /**
         * The match count for the scanned item number within the selected shipment; 0 also means
         * no shipment was selected.
         */
        int numLines = 0;
    }
}
