/*
 * Builds an outgoing shipment on screen. It keeps the carrier and packing-slip text in sync with
 * the host activity, lists confirmed line items through a child ConfirmedItemFragment, and adds
 * lines from the floating button or from scans. The host activity must implement
 * ShipmentSendingInterface, ConfirmedItemContainer.ConfirmedItemHolder and
 * SelectBalanceFragment.BalanceReceiver, because the callbacks cast getActivity() to them. A scan
 * is resolved on a background task against the local Item and Balance tables for the site and
 * storeroom in user preferences; a single match goes straight to the activity, and several matches
 * open SelectBalanceFragment with the scanned text as the search. The checkmark runs tryComplete,
 * which validates every line, collects over-issue warnings in a bit field and calls completeShip
 * only once each warning is accepted.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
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
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShipSendFragment extends AbstractCameraScanningFragment {
    private FloatingActionButton fab;
    private TextView emptyText;
    private EditText carrierField, packingField;
    private TextView defaultDestinationText;
    /**
     * Bit field of pending over-issue warnings built by tryComplete: 0x1 means some line ships
     * more than its current balance, and 0x10 means the summed quantity for an inventory record
     * exceeds its available balance. Each warning dialog's OK clears its own bit, and completeShip
     * runs once the value reaches 0.
     */
    private int overIssuing = 0;

    /**
     * Contract the host activity must fulfil. The fragment keeps no carrier, packing-slip or
     * storeroom state of its own and reads and writes all of it through these calls, plus
     * isDataReady inherited from DataModelEvent.DataProvider.
     */
    public interface ShipmentSendingInterface extends DataModelEvent.DataProvider {
        void openDefaultStoreroomSelection();

        String getDefaultStoreroom();

        String getDefaultSite();

        String getCarrier();

        String getPackingSlip();

        void setCarrier(String carrier);

        void setPackingSlip(String packingSlip);

        void completeShip();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the checkmark action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing first drops items contributed by the activity or other fragments, so only the
        // checkmark menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_checkmark, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case R.id.action_confirm:
                tryComplete();
                result = true;
                break;
            // The up arrow is routed to the activity's back handling rather than handled here.
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shipsend, container, false);
        fab = (FloatingActionButton) v.findViewById(R.id.shipsend_fab);

        defaultDestinationText = (TextView) v.findViewById(R.id.shipment_default_destination_text);
        // The chosen storeroom is not returned here; it reaches defaultDestinationText later
        // through onEvent(DataModelEvent) and getDefaultStoreroom.
        v.findViewById(R.id.shipment_default_destination).setOnClickListener(view -> ((ShipmentSendingInterface) getActivity()).openDefaultStoreroomSelection());

        packingField = (EditText) v.findViewById(R.id.shipsend_packing);
        // Every change pushes the full text to the activity, so the activity holds the current
        // packing slip even after this view is destroyed.
        packingField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((ShipmentSendingInterface) ShipSendFragment.this.getActivity()).setPackingSlip(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        carrierField = (EditText) v.findViewById(R.id.shipsend_carrier);
        // Same write-through as the packing slip, for the carrier.
        carrierField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((ShipmentSendingInterface) ShipSendFragment.this.getActivity()).setCarrier(s.toString());

            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        //Load up the confirmed line items
        if(getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName()) == null) {
            android.support.v4.app.Fragment fragment = new ConfirmedItemFragment();
            // A bundle saved under SavedState in the arguments is restored into the activity's
            // container before the list fragment is attached, so the list draws the restored
            // items.
            if(getArguments() != null && getArguments().containsKey("SavedState")) {
                ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().setState(getArguments().getBundle("SavedState"));
            }
            getChildFragmentManager().beginTransaction().add(R.id.shipsend_confirmeditems_container, fragment, ConfirmedItemFragment.class.getName()).commit();
        }

        emptyText = (TextView) v.findViewById(R.id.shipsend_empty_text);

        // A null search opens SelectBalanceFragment with no preset text, and the keyboard is
        // hidden so it does not cover the picker.
        fab.setOnClickListener(view -> {
            addItem(null);
            Util.hideKeyboard(getActivity());
        });

        return v;
    }

    /**
     * Redraws the view from the activity's state on the main thread. An untyped event, or one
     * whose type is the ConfirmedItem class string, refreshes the item list and the empty text.
     * The destination, packing slip and carrier are refreshed for every event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        if(!event.hasType() || event.getType().equals(ConfirmedItemContainer.ConfirmedItem.class.toString())) {
            ((ConfirmedItemFragment) getChildFragmentManager().findFragmentByTag(ConfirmedItemFragment.class.getName())).refreshLayout();

            if(((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0)
                emptyText.setVisibility(View.VISIBLE);
            else
                emptyText.setVisibility(View.GONE);
        }
        if(((ShipmentSendingInterface) getActivity()).getDefaultStoreroom() != null) {
            defaultDestinationText.setText(((ShipmentSendingInterface) getActivity()).getDefaultStoreroom());

        }
        // Text is set only when it differs, because setText fires the TextWatcher, which writes
        // back to the activity, and also moves the cursor.
        if(((ShipmentSendingInterface) getActivity()).getPackingSlip() != null && !((ShipmentSendingInterface) getActivity()).getPackingSlip().equals(packingField.getText().toString())) {
            packingField.setText(((ShipmentSendingInterface) getActivity()).getPackingSlip());
        }
        if(((ShipmentSendingInterface) getActivity()).getCarrier() != null && !((ShipmentSendingInterface) getActivity()).getCarrier().equals(carrierField.getText().toString())) {
            carrierField.setText(((ShipmentSendingInterface) getActivity()).getCarrier());
        }
    }

    /**
     * A scan is acted on only when the back stack is empty or its top entry is named ShipFragment.
     * A scan that arrives while the picker or another screen is on top is ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ScanEvent event){
        int idx = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
        if(idx >= 0 && !getFragmentManager().getBackStackEntryAt(idx).getName().equals("ShipFragment"))
            return;


        final String data = event.getValue();
        final SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(getContext());
        final String site = prefs.getString("default_site", "");
        final String storeroom = prefs.getString("default_storeroom", "");

        // Lookups run off the UI thread. Their outcome comes back as a Response inside TaskResults
        // and is handled in onPostClientExecute.
        new InformerAsyncTask<Void, Void, Response>(getContext()) {

            @Override
            protected TaskResults<Response> doInBackground(InformerClient informerClient, Void... voids) {
                try {
                    Response response = new Response();

                    //The first step is to try and identify if they scanned an item or bin.
                    Item itemResult = informerClient.getCatalogDao(Item.class).queryBuilder().where().eq("itemnum", data).queryForFirst();
                    if (itemResult != null) {

                        List<Balance> balances = informerClient.getCatalogDao(Balance.class).queryBuilder().where().eq("itemnum", data)
                                .and().eq("siteid", site)
                                .and().eq("location", storeroom)
                                .query();

                        // Balances with curBal of zero or less are removed in place, and i--
                        // re-checks the index the next element shifts into. For example, curBal
                        // values [5, 0, 0, 3] become [5, 3], giving numItems 2.
                        for (int i = 0; i < balances.size(); i++) {
                            if (balances.get(i).curBal <= 0){
                                balances.remove(i);
                                i--;
                            }
                        }

                        response.numItems = balances.size();

                        // For a single stocked balance, the related item and inventory objects are
                        // refreshed from their DAOs on the worker thread, so their fields are
                        // filled before the UI thread reads them.
                        if (response.numItems == 1) {
                            response.singleResult = balances.get(0);
                            informerClient.getCatalogDao(Item.class).refresh(response.singleResult.item);
                            informerClient.getCatalogDao(Inventory.class).refresh(response.singleResult.inventory);
                        }
                    } else
                        response.numItems = 0;

                    //And now for the bins query
                    List<Balance> binResults = informerClient.getCatalogDao(Balance.class).queryBuilder().where()
                            .eq("binnum", data)
                            .and().eq("siteid", site)
                            .and().eq("location", storeroom)
                            .query();
                    // The same text is also counted as a bin number at the default site and
                    // storeroom; bin rows are not filtered by balance.
                    response.numBins = binResults.size();

                    // A bin becomes the single result only when no stocked item balance matched
                    // and exactly one row has that bin. With numItems 1 and numBins 1 the item's
                    // balance wins; with numItems 0 and numBins 3, singleResult stays null.
                    if(response.numItems == 0 && response.numBins == 1) {
                        response.singleResult = informerClient.getCatalogDao(Balance.class).queryBuilder().where()
                                .eq("binnum", data)
                                .and().eq("siteid", site)
                                .and().eq("location", storeroom)
                                .queryForFirst();
                        informerClient.getCatalogDao(Item.class).refresh(response.singleResult.item);
                        informerClient.getCatalogDao(Inventory.class).refresh(response.singleResult.inventory);
                    }
                    return new TaskResultsBuilder<Response>().setSuccessful(true).setOutput(response).build();
                } catch (SQLException e) {
                    // SQL failures become an unsuccessful result carrying the exception, which
                    // onPostClientExecute logs.
                    return new TaskResultsBuilder<Response>().setSuccessful(false).setException(e).build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<Response> responseTaskResults) {
                // No matches shows a toast. One resolved Balance is handed to the activity as a
                // BalanceReceiver. Otherwise there are matches but no single one, such as two
                // stocked balances or three bin rows, and the picker opens pre-searched with the
                // scanned text.
                if (responseTaskResults.successful() && responseTaskResults.getOutput() != null) {
                    Response response = responseTaskResults.getOutput();
                    if (response.numBins > 0 || response.numItems > 0) {
                        if (response.singleResult != null) {
                            Balance balance = response.singleResult;
                            ((SelectBalanceFragment.BalanceReceiver) getActivity()).onBalanceSelected(balance);
                        } else {
                            //Several matches, so let the user pick from a search.
                            addItem(data);
                        }
                    }
                    else
                        Toast.makeText(getContext(), R.string.scan_does_not_match_any_data, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.error_occurred_while_scanning, Toast.LENGTH_LONG).show();
                    Constants.INFORMER_APP_LOGGER.error("Error occurred while scanning", responseTaskResults.getException());
                }
                // The button is made visible again after every scan result, whether it succeeded
                // or failed.
                fab.setVisibility(View.VISIBLE);
                super.onPostClientExecute(responseTaskResults);
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An untyped DataModelEvent redraws the list, empty text and fields from the activity, but
        // only once the activity reports its data ready.
        fab.setVisibility(View.VISIBLE);

        if(((ShipmentSendingInterface) getActivity()).isDataReady())
            onEvent(new DataModelEvent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the result of a scan lookup: the number of stocked item balances, the number of bin
     * rows, and the Balance to use directly when a single one was identified.
     */
    private static class Response {
        int numItems, numBins;
        Balance singleResult;
    }

    /**
     * Requires a default destination; without one, only a toast is shown. Otherwise
     * SelectBalanceFragment is added over the ship container with the optional search text as
     * EXTRA_SEARCH.
     */
    public void addItem(String string) {
        if(((ShipmentSendingInterface) getActivity()).getDefaultStoreroom() == null)
            Toast.makeText(getContext(), R.string.select_default_destination, Toast.LENGTH_LONG).show();
        else {
            SelectBalanceFragment selectItemFragment = new SelectBalanceFragment();
            // Fade transitions are set only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                selectItemFragment.setEnterTransition(new Fade().setDuration(300));
                selectItemFragment.setExitTransition(new Fade().setDuration(300));
            }

            Bundle bundle = new Bundle();
            if(string != null)
                bundle.putString("EXTRA_SEARCH", string);
            selectItemFragment.setArguments(bundle);

            // The back stack entry is named after SelectBalanceFragment, not ShipFragment, so the
            // ScanEvent handler ignores scans while the picker is open.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.ship_content_container, selectItemFragment, SelectBalanceFragment.class.toString()).addToBackStack(SelectBalanceFragment.class.toString()).commit();
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast or dialog. The checks
     * are: no lines; carrier or packing slip too long; then, for each line, zero quantity, missing
     * destination, same location as the source, and over-balance when negative balances are
     * disallowed. It then totals the quantities per inventory record against the available balance
     * before warning or completing.
     */
    public void tryComplete() {
        // Reset on each attempt so that bits left by a cancelled earlier attempt do not carry
        // over.
        overIssuing = 0;
        final SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(getContext());
        final String site = prefs.getString("default_site", "");
        final String storeroom = prefs.getString("default_storeroom", "");

        if(((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().count() == 0) {
            Toast.makeText(getContext(), R.string.no_items_to_ship, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Tried to Ship - no items");
            return;
        }
        // Limits come from integer resources. An empty field always passes, and a length equal to
        // the limit passes.
        if(!TextUtils.isEmpty(carrierField.getText().toString()) && getResources().getInteger(R.integer.max_fieldlength_carrier) < carrierField.length()) {
            Toast.makeText(this.getContext(), R.string.carrier_too_long, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Shipping carrier is too long.  Expected:  %d, Actual: %d", getResources().getInteger(R.integer.max_fieldlength_carrier), carrierField.length());
            return;
        }
        if(!TextUtils.isEmpty(packingField.getText().toString()) && getResources().getInteger(R.integer.max_fieldlength_packingslipnum) < packingField.length()) {
            Toast.makeText(this.getContext(), R.string.packingslipnum_too_long, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Packing Slip number is too long.  Expected:  %d, Actual: %d", getResources().getInteger(R.integer.max_fieldlength_packingslipnum), packingField.length());
            return;
        }
        ApplicationConfiguration appConfig = ((IIMApplication) getActivity().getApplication()).getApplicationConfig();
        HashMap<Long, Double> inventoryBalanceMap = new HashMap<>();
        HashMap<Long, Double> inventoryAvailableMap = new HashMap<>();
        for(ConfirmedItemContainer.ConfirmedItem confirmedItem : ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer().getItems()) {
            // Rotating items may have a quantity of zero or less; every other line needs a
            // positive quantity.
            if(confirmedItem.qty <= 0 && !confirmedItem.rotating) {
                Toast.makeText(getContext(), R.string.ship_zero_quantity_error, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Ship - zero qty item");
                return;
            }
            if(TextUtils.isEmpty(confirmedItem.toStoreroom)) {
                Toast.makeText(getContext(), R.string.ship_no_destination_error, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Ship - no planned storeroom");
                return;
            }
            // Bins count as equal when both are null or when a non-null fromBin equals toBin. A
            // line is refused only when its storeroom, site and bin all match the default source.
            boolean binsAreEqual = confirmedItem.toBin == null && confirmedItem.fromBin == null || confirmedItem.fromBin != null && confirmedItem.fromBin.equals(confirmedItem.toBin);
            if(storeroom.equals(confirmedItem.toStoreroom) && site.equals(confirmedItem.toSite) && binsAreEqual) {
                Toast.makeText(getContext(), R.string.ship_to_same_destination, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Ship - Items going to same storeroom");
                return;
            }
            // shipping more than the current balance is allowed, as long as Allow Negative Balance is true
            if (!appConfig.allowNegativeBalance() && confirmedItem.qty > confirmedItem.curBal) {
                // The message names the source bin when one is set. The return leaves the shipment
                // unsent.
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle(R.string.negative_balance)
                        .setMessage(TextUtils.isEmpty(confirmedItem.fromBin)
                                ? getString(R.string.negative_balance_message)
                                : getString(R.string.negative_bin_balance_message, confirmedItem.fromBin))
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
                return;
            }
            // set overIssuing flags
            if(confirmedItem.qty > confirmedItem.curBal) {
                // warn before shipping more than the current balance
                this.overIssuing |= 0x1;
            }
            // The available balance is taken once per inventory record, from its first line, while
            // quantities are summed. For example, lines of 4 and 3 against an available 6 total 7
            // > 6, which either blocks the shipment or sets 0x10.
            if(!inventoryAvailableMap.containsKey(confirmedItem.inventoryIdLocal))
                inventoryAvailableMap.put(confirmedItem.inventoryIdLocal, confirmedItem.availableBalance);
            if(!inventoryBalanceMap.containsKey(confirmedItem.inventoryIdLocal))
                inventoryBalanceMap.put(confirmedItem.inventoryIdLocal, confirmedItem.qty);
            else
                inventoryBalanceMap.put(confirmedItem.inventoryIdLocal, confirmedItem.qty + inventoryBalanceMap.get(confirmedItem.inventoryIdLocal));
        }

        // Both maps receive the same keys in the loop, so the get calls here always find a value.
        for(Long inventoryId : inventoryAvailableMap.keySet()) {
            if(inventoryBalanceMap.get(inventoryId) > inventoryAvailableMap.get(inventoryId)) {
                if(!appConfig.allowNegativeAvailable()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.negative_available_title)
                            .setMessage(R.string.negative_available_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }
                this.overIssuing |= 0x10;
            }
        }


        // Each set bit opens its own dialog, and both may show together. With 0x11, the first OK
        // leaves 0x10 and nothing ships; the second OK reaches 0 and calls completeShip. Cancel
        // leaves its bit set, so nothing ships until tryComplete runs again.
        if(this.overIssuing > 0) {
            if((this.overIssuing & 0x1) == 0x1) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.shipping_more_current_balance)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                overIssuing = overIssuing & ~0x1;  // clear this bit
                                if(overIssuing == 0) {
                                    ((ShipmentSendingInterface) getActivity()).completeShip();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            if((this.overIssuing & 0x10) == 0x10) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.shipping_more_available_balance)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                overIssuing = overIssuing & ~0x10;  // clear this bit
                                if(overIssuing == 0) {
                                    ((ShipmentSendingInterface) getActivity()).completeShip();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            ((ShipmentSendingInterface) getActivity()).completeShip();
        }
    }
}
