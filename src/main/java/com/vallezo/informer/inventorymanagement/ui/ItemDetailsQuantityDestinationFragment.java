/*
 * Extends the quantity details screen with destination fields for a confirmed item: storeroom,
 * bin, condition code and the lot to receive into. The host's ConfirmedItemsListener flags decide
 * which fields appear, and each field edits the item that ConfirmedItemProvider returns. Tapping a
 * storeroom, bin or condition row clears focus and calls commitQuantity, then asks the host, as
 * DestinationDetailsProvider, to open a selection screen. A scan is read as a bin number and
 * looked up in the local catalog for the item's destination site and storeroom, or the defaults.
 * setDestinationViews runs after the view is built and after every base refresh, so listeners and
 * values are reapplied each time.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemDetailsQuantityDestinationFragment extends ItemDetailsQuantityFragment {

    /**
     * Host callbacks that open selection screens: storeroom and condition choices are keyed by
     * item number, and bin choices by site and storeroom.
     */
    public interface DestinationDetailsProvider {
        void openStoreroomSelection(String itemnum);
        void openBinSelection(String site, String storeroom);
        void openItemConditionSelection(String itemnum);
    }

    View storeroomWidget;
    View binWidget;
    View conditionWidget;
    TextView storeroomField;
    TextView binField;
    TextView conditionField;
    PercentRelativeLayout storeroomLayout;
    PercentRelativeLayout binLayout;
    PercentRelativeLayout conditionLayout;
    View toLotWidget;
    PercentRelativeLayout toLotLayout;
    private EditText toLotField;
    /**
     * Holds the watcher currently attached to toLotField, so setDestinationViews can detach it
     * before attaching one for the current item.
     */
    private TextWatcher toLotWatcher;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        storeroomField = (TextView) view.findViewById(R.id.itemdetails_input_storeroom);
        binField = (TextView) view.findViewById(R.id.itemdetails_input_bin);
        conditionField = (TextView) view.findViewById(R.id.itemdetails_input_conditioncode);

        storeroomWidget = view.findViewById(R.id.itemdetails_storeroom_widget);
        binWidget = view.findViewById(R.id.itemdetails_bin_widget);
        conditionWidget = view.findViewById(R.id.itemdetails_conditioncode_widget);

        storeroomLayout = (PercentRelativeLayout) view.findViewById(R.id.storeroom_select_layout);
        binLayout = (PercentRelativeLayout) view.findViewById(R.id.bin_select_layout);
        conditionLayout = (PercentRelativeLayout) view.findViewById(R.id.conditioncode_select_layout);

        toLotWidget = view.findViewById(R.id.itemdetails_tolot_widget);
        toLotLayout = (PercentRelativeLayout) view.findViewById(R.id.tolot_layout);
        toLotField = (EditText) view.findViewById(R.id.itemdetails_input_tolot);

        setDestinationViews();

        return view;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        updateView();
    }

    @Override
    public void updateView() {
        // Base fields are refreshed first, and the destination fields then re-read the confirmed
        // item.
        super.updateView();
        setDestinationViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        // The scanned value is treated as a bin number. Site and storeroom come from the item's
        // destination, falling back to the default_site and default_storeroom preferences, or to
        // an empty string when those are unset.
        final String binNum = event.getValue();
        final ConfirmedItemContainer.ConfirmedItem item =
                ((ConfirmedItemProvider) getActivity()).getCurrentConfirmedItem();
        final SharedPreferences pref =
                SharedPreferenceGetter.getUserPreferences(getContext());
        final String site = pref.getString("default_site", "");
        // For example, an item with toSite null and default_site set to S1 is looked up under site
        // S1.
        final String itemSite = item.toSite != null ?
                item.toSite : site;
        final String storeroom = pref.getString("default_storeroom", "");
        final String itemStoreroom = item.toStoreroom != null ?
                item.toStoreroom : storeroom;

        // The catalog query runs in doInBackground with the task's InformerClient, and its result
        // is handled in onPostClientExecute.
        new InformerAsyncTask<Void, Void, StoreroomBinInfo>(getContext()) {
            @Override
            protected TaskResults<StoreroomBinInfo> doInBackground(InformerClient client, Void... params) {
                try {
                    QueryBuilder bins = client.getCatalogDao(StoreroomBinInfo.class)
                            .queryBuilder();
                    // and(3) joins the three preceding eq clauses with AND, so a row must match
                    // site, storeroom and bin together.
                    bins.where().eq("siteid", itemSite).eq("location", itemStoreroom).eq("binnum", binNum).and(3);

                    // queryForFirst returns the first matching row or null; null becomes an
                    // unsuccessful result with no output rather than an error.
                    StoreroomBinInfo info = (StoreroomBinInfo) bins.queryForFirst();
                    if (info != null) {
                        return new TaskResultsBuilder<StoreroomBinInfo>()
                                .setSuccessful(true)
                                .setOutput(info)
                                .build();
                    } else {
                        return new TaskResultsBuilder<StoreroomBinInfo>()
                                .setSuccessful(false)
                                .setOutput(null)
                                .build();
                    }
                } catch (SQLException e) {
                    // A database failure carries the failed_to_load_storeroom_models message and
                    // the exception forward; the successful flag is not set here.
                    return new TaskResultsBuilder<StoreroomBinInfo>()
                            .setMessage(getContext().getString(R.string.failed_to_load_storeroom_models))
                            .setException(e)
                            .build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<StoreroomBinInfo> results) {
                // Only a matched row changes the item: site, storeroom and bin are all taken from
                // the row, replacing earlier destination choices, and the storeroom and bin labels
                // are updated. No match, or a failure, only shows no_scan_match.
                if (results.successful() && results.getOutput() != null) {
                    StoreroomBinInfo info = results.getOutput();

                    item.toSite(info.siteId);
                    item.toStoreroom(info.location);
                    storeroomField.setText(item.toStoreroom);

                    item.toBin(info.binNum);
                    binField.setText(item.toBin);
                } else {
                    Toast.makeText(getContext(), R.string.no_scan_match, Toast.LENGTH_LONG).show();
                }
                // The base handler still runs after the results are applied, for both outcomes.
                super.onPostClientExecute(results);
            }
        }.execute();
    }

    @Override
    protected void complete() {
        ConfirmedItemContainer.ConfirmedItem item = ((ConfirmedItemProvider) getActivity()).getCurrentConfirmedItem();
        ConfirmedItemFragment.ConfirmedItemsListener listener = ((ConfirmedItemFragment.ConfirmedItemsListener) getContext());
        // When the to-lot field is shown, a lot-tracked item needs a to-lot; without one, a dialog
        // explains and completion does not happen.
        if (listener.showToLot() && "LOT".equals(item.lotType) && TextUtils.isEmpty(item.toLot)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.couldnt_add_item)
                    .setMessage(R.string.require_tolot_warning)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        } else if (listener.showToStoreroom() && TextUtils.isEmpty(item.toStoreroom)) {
            // If the on-screen keyboard was open, only hide it instead of completing
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // With the storeroom still empty, a tap while the keyboard is open only closes it. A
            // tap made once the hide call returns false completes through the base class even
            // though no storeroom is set.
            if (!imm.hideSoftInputFromWindow(storeroomLayout.getRootView().getWindowToken(), 0)) {
                super.complete();
            }
        } else {
            // With no missing to-lot or storeroom, completion is left entirely to the base class.
            super.complete();
        }
    }

    private void setDestinationViews() {
        // The to-lot watcher below captures this reference, so typed lots go to the item that was
        // current when this method ran.
        final ConfirmedItemContainer.ConfirmedItem item = ((ConfirmedItemProvider) getActivity()).getCurrentConfirmedItem();
        // Each widget is only ever made visible here; when its flag is off, its visibility is left
        // as the layout set it. Click listeners are replaced on every call.
        if (((ConfirmedItemFragment.ConfirmedItemsListener) getContext()).showToStoreroom()) {
            storeroomWidget.setVisibility(View.VISIBLE);
            storeroomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each selection row runs clearFocus and then commitQuantity before handing
                    // off to the host, so pending quantity input is handled before another screen
                    // opens.
                    clearFocus();
                    commitQuantity();
                    ((DestinationDetailsProvider) getActivity()).openStoreroomSelection(
                            ((ConfirmedItemProvider) getActivity()).getCurrentConfirmedItem().itemNum);
                }
            });
            // The destination storeroom is shown even when null, which TextView displays as empty
            // text.
            storeroomField.setText(item.toStoreroom);
        }

        if (((ConfirmedItemFragment.ConfirmedItemsListener) getContext()).showToBin()) {
            binWidget.setVisibility(View.VISIBLE);
            binLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearFocus();
                    commitQuantity();
                    SharedPreferences pref =
                            SharedPreferenceGetter.getUserPreferences(getActivity());
                    ConfirmedItemContainer.ConfirmedItem item =
                            ((ConfirmedItemProvider) getActivity()).getCurrentConfirmedItem();
                    // A missing destination site or storeroom is filled from the preferences and
                    // written into the item itself, so later scans use the same values; an unset
                    // preference gives an empty string.
                    if (item.toSite == null) {
                        item.toSite = pref.getString("default_site", "");
                    }
                    if (item.toStoreroom == null) {
                        item.toStoreroom = pref.getString("default_storeroom", "");
                    }
                    ((DestinationDetailsProvider) getActivity()).openBinSelection(
                            item.toSite, item.toStoreroom);
                }
            });
            binField.setText(item.toBin);
        }

       // The condition row needs both the host flag and condition tracking on the item itself.
       if (((ConfirmedItemFragment.ConfirmedItemsListener) getContext()).showToCondition()
               && item.conditionEnabled) {
            conditionWidget.setVisibility(View.VISIBLE);
            conditionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearFocus();
                    commitQuantity();
                    ConfirmedItemContainer.ConfirmedItem item =
                            ((ConfirmedItemProvider) getActivity()).getCurrentConfirmedItem();
                    ((DestinationDetailsProvider) getActivity()).openItemConditionSelection(item.itemNum);
                }
            });
            conditionField.setText(item.toConditionCode);
        }

        // This method runs on every refresh, so the previous watcher is detached first. That keeps
        // watchers from piling up and stops the old one from writing the setText below into a
        // previous item.
        if (toLotWatcher != null) {
            toLotField.removeTextChangedListener(toLotWatcher);
            toLotWatcher = null;
        }
        if (((ConfirmedItemFragment.ConfirmedItemsListener) getContext()).showToLot()
                && "LOT".equals(item.lotType)) {
            toLotWidget.setVisibility(View.VISIBLE);
            toLotField.setText(item.toLot);
            // The field is filled before the new watcher is attached, so loading the stored lot
            // does not trigger a write back.
            toLotWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change writes the whole field text to the captured item's toLot, which
                    // complete later checks for emptiness.
                    item.toLot = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            toLotField.addTextChangedListener(toLotWatcher);
        }
    }
}
