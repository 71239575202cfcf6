/*
 * Shows the quantity screen for the confirmed item that the hosting activity supplies through
 * ConfirmedItemProvider, and turns the user's entry into that item's quantity. updateQuantityViews
 * reads the item and rebuilds every section. It runs on creation, through updateView, and on each
 * DataModelEvent while the fragment is resumed. For rotating items with asset selection the
 * quantity is the selected asset list; otherwise it is typed into a text field and held in qty
 * until commitQuantity writes it back. complete() commits, checks the result against rules that
 * depend on the host activity's type, and then either shows an error dialog or tells the
 * DetailsListener host.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.print.BarcodeMapper;
import com.vallezo.informer.inventorymanagement.print.PrinterDiscoveryActivity;
import com.vallezo.informer.inventorymanagement.ui.ConfirmedItemContainer.ConfirmedAsset;
import com.vallezo.informer.inventorymanagement.ui.ConfirmedItemContainer.ConfirmedItem;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The context and activity are cast to ConfirmedItemProvider on nearly every refresh, and
 * complete() also casts the context to DetailsListener, so the host must implement both.
 */
public class ItemDetailsQuantityFragment extends ItemDetailsBaseFragment {
    private TextView issuedQtyTextView;
    private TextView receivedQtyTextView;
    private TextView toReceiveQtyTextView;
    private TextView itemNumTextView;
    private TextView binNumTextView;
    private TextView conditionCodeTextView;
    private TextView lotTextView;
    private TextView storeroomTextView;

    private LinearLayout quantityWidget;
    private LinearLayout chargetoWidget;
    private LinearLayout binWidget;
    private LinearLayout assetLayout;

    private LinearLayout binNumLayout;
    private LinearLayout curbalLayout;
    private LinearLayout availbalLayout;
    private LinearLayout conditionCodeLayout;
    private LinearLayout lotLayout;
    private TextView plannedQtyLabelTextView;
    private LinearLayout plannedQtyLayout;
    private LinearLayout receivedQtyLayout;
    private LinearLayout issuedQtyLayout;
    private LinearLayout toReceiveQtyLayout;

    private LinearLayout storeroomLayout;
    private LinearLayout wonumLayout;
    private LinearLayout locationLayout;
    private LinearLayout assetNumLayout;
    private LinearLayout glAccountLayout;

    private RecyclerView assetnumRecyclerView;

    private TextView wonumTextView;
    private TextView locationTextView;
    private TextView assetNumTextView;
    private TextView glAccountTextView;

    private TextView curbalTextView;
    private TextView availbalTextView;
    private TextView plannedQtyTextView;
    private TextView selectBinTextView;

    private TextView curBalUnitTextView;
    private TextView availBalUnitTextView;
    private TextView plannedQtyUnitTextView;
    private TextView issuedQtyUnitTextView;
    private TextView receivedQtyUnitTextView;
    private TextView toReceiveQtyUnitTextView;
    
    private PercentRelativeLayout binLayout;
    
    private EditText quantityEditText;
    /**
     * Working quantity from the text field, kept apart from the item until commitQuantity copies
     * it over. Each refresh of a non-rotating item reloads it from item.qty, so a typed value that
     * was never committed is dropped when updateQuantityViews runs again.
     */
    private double qty;

    private TextView assetTextView;
    /**
     * Asset rows shown for rotating items; commitQuantity takes its list as the item's assets and
     * its row count as the item's quantity.
     */
    private AssetNumAdapter assetAdapter;

    public ItemDetailsQuantityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment inflates the shared layout; this override only reveals the quantity
        // widgets and looks up the views that updateQuantityViews fills.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        v.findViewById(R.id.itemdetails_quantity_input_widget).setVisibility(View.VISIBLE);
        v.findViewById(R.id.itemdetails_quantity_widget).setVisibility(View.VISIBLE);
        quantityEditText = (EditText) v.findViewById(R.id.itemdetails_edittext);

        quantityWidget = (LinearLayout) v.findViewById(R.id.itemdetails_quantity_input_widget);
        binWidget = (LinearLayout) v.findViewById(R.id.itemdetails_bin_widget);
        binNumLayout = (LinearLayout) v.findViewById(R.id.itemdetails_binnum_layout);
        curbalLayout = (LinearLayout) v.findViewById(R.id.itemdetails_binqty_layout);
        availbalLayout = (LinearLayout) v.findViewById(R.id.itemdetails_availbal_layout);
        conditionCodeLayout = (LinearLayout) v.findViewById(R.id.itemdetails_conditioncode_layout);
        lotLayout = (LinearLayout) v.findViewById(R.id.itemdetails_lot_layout);
        plannedQtyLayout = (LinearLayout) v.findViewById(R.id.itemdetails_plannedqty_layout);
        issuedQtyLayout = (LinearLayout) v.findViewById(R.id.itemdetails_issuedqty_layout);
        receivedQtyLayout = (LinearLayout) v.findViewById(R.id.itemdetails_receivedqty_layout);
        toReceiveQtyLayout = (LinearLayout) v.findViewById(R.id.itemdetails_toreceiveqty_layout);
        binLayout = (PercentRelativeLayout) v.findViewById(R.id.bin_select_layout);

        chargetoWidget = (LinearLayout) v.findViewById(R.id.itemdetails_chargeto_widget);
        storeroomLayout = (LinearLayout) chargetoWidget.findViewById(R.id.itemdetails_chargeto_storeroom_layout);
        wonumLayout = (LinearLayout) chargetoWidget.findViewById(R.id.itemdetails_chargeto_wonum_layout);
        locationLayout = (LinearLayout) chargetoWidget.findViewById(R.id.itemdetails_chargeto_location_layout);
        assetNumLayout = (LinearLayout) chargetoWidget.findViewById(R.id.itemdetails_chargeto_asset_layout);
        glAccountLayout = (LinearLayout) chargetoWidget.findViewById(R.id.itemdetails_chargeto_glaccount_layout);

        itemNumTextView = (TextView) v.findViewById(R.id.itemdetails_itemnum);
        binNumTextView = (TextView) v.findViewById(R.id.itemdetails_binnum);
        conditionCodeTextView = (TextView) v.findViewById(R.id.itemdetails_conditioncode);
        lotTextView = (TextView) v.findViewById(R.id.itemdetails_lotnum);
        curbalTextView = (TextView) v.findViewById(R.id.itemdetails_binqty);
        availbalTextView = (TextView) v.findViewById(R.id.itemdetails_availbal);
        plannedQtyTextView = (TextView) v.findViewById(R.id.itemdetails_plannedqty);
        plannedQtyLabelTextView = (TextView) v.findViewById(R.id.itemdetails_plannedqty_label);
        issuedQtyTextView = (TextView) v.findViewById(R.id.itemdetails_issuedqty);
        receivedQtyTextView = (TextView) v.findViewById(R.id.itemdetails_receivedqty);
        toReceiveQtyTextView = (TextView) v.findViewById(R.id.itemdetails_toreceiveqty);

        selectBinTextView = (TextView) v.findViewById(R.id.itemdetails_input_bin);

        curBalUnitTextView = (TextView) v.findViewById(R.id.itemdetails_binunit);
        availBalUnitTextView = (TextView) v.findViewById(R.id.itemdetails_availunit);
        plannedQtyUnitTextView = (TextView) v.findViewById(R.id.itemdetails_plannedqtyunit);
        issuedQtyUnitTextView = (TextView) v.findViewById(R.id.itemdetails_issuedqtyunit);
        receivedQtyUnitTextView = (TextView) v.findViewById(R.id.itemdetails_receivedqtyunit);
        toReceiveQtyUnitTextView = (TextView) v.findViewById(R.id.itemdetails_toreceiveqtyunit);

        storeroomTextView = (TextView) chargetoWidget.findViewById(R.id.itemdetails_chargeto_storeroom);
        wonumTextView = (TextView) chargetoWidget.findViewById(R.id.itemdetails_chargeto_wonum);
        locationTextView = (TextView) chargetoWidget.findViewById(R.id.itemdetails_chargeto_location);
        assetNumTextView = (TextView) chargetoWidget.findViewById(R.id.itemdetails_chargeto_asset);
        glAccountTextView = (TextView) chargetoWidget.findViewById(R.id.itemdetails_chargeto_glaccount);

        // These three rows start hidden; updateQuantityViews shows each one again only when its
        // quantity is above zero.
        v.findViewById(R.id.itemdetails_issuedqty_layout).setVisibility(View.GONE);
        v.findViewById(R.id.itemdetails_receivedqty_layout).setVisibility(View.GONE);
        v.findViewById(R.id.itemdetails_toreceiveqty_layout).setVisibility(View.GONE);

        assetAdapter =new AssetNumAdapter();
        assetnumRecyclerView = (RecyclerView) v.findViewById(R.id.assetselect_recyclerview);
        // Returning false from canScrollVertically stops the asset list from scrolling vertically
        // on its own.
        assetnumRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        assetnumRecyclerView.setAdapter(assetAdapter);
        assetnumRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        assetLayout = (LinearLayout) v.findViewById(R.id.itemdetails_asset_widget);
        assetTextView = (TextView) v.findViewById(R.id.assetselect_label);
        
        // Every view field above must be assigned before this call, because updateQuantityViews
        // touches all of them.
        updateQuantityViews();
        
        return v;
    }

    @Override
    protected ItemDetails getItem() {
        // A new ItemDetails wrapper is built around the provider's current item on each call.
        ConfirmedItem item = ((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem();
        return new ItemDetails(item);
    }

    @Override
    public void updateView() {
        updateQuantityViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event-driven refreshes to the
        // resumed period and keeps each register paired with one unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    /**
     * ThreadMode.MAIN delivers the event on the main thread, so updateView can change views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        updateView();
    }
    
    private void updateQuantityViews() {
        // The current item is dereferenced straight away, so the provider must return an item
        // here.
        final ConfirmedItem item = ((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem();
        ApplicationConfiguration config = ((IIMApplication) getActivity().getApplication()).getApplicationConfig();
        itemNumTextView.setText(item.itemNum);
        // Bin, current balance and available balance rows appear together or are hidden together,
        // depending on the host's showBalanceDetails.
        if (((ConfirmedItemProvider) getActivity()).showBalanceDetails()) {
            binNumTextView.setText(item.fromBin == null ? getString(R.string.no_bin) : item.fromBin);

            Double displayAvailBal;
            // resType is compared ignoring case. Example: availableBalance 5 and plannedQty 3 show
            // 8 for "hard" or "APHARD", but 5 for "SOFT" or a null resType.
            if (item.resType != null && (item.resType.equalsIgnoreCase("APHARD") || item.resType.equalsIgnoreCase("HARD"))) {
                // If resType is APHARD or HARD then the displayed balance is the available plus planned
                displayAvailBal = item.availableBalance + item.plannedQty;
            }
            else {
                // Otherwise set the displayed balance to the available
                displayAvailBal = item.availableBalance;
            }
            // Both balances are formatted through the double_value string resource.
            curbalTextView.setText(getString(R.string.double_value, item.curBal));
            availbalTextView.setText(getString(R.string.double_value, displayAvailBal));
            
            binNumLayout.setVisibility(View.VISIBLE);
            curbalLayout.setVisibility(View.VISIBLE);
            availbalLayout.setVisibility(View.VISIBLE);
        } else {
            binNumLayout.setVisibility(View.GONE);
            curbalLayout.setVisibility(View.GONE);
            availbalLayout.setVisibility(View.GONE);
        }
        if (item.conditionEnabled) {
            conditionCodeTextView.setText(item.conditionCode);
            conditionCodeLayout.setVisibility(View.VISIBLE);
        } else {
            conditionCodeLayout.setVisibility(View.GONE);
        }
        
        // The six unit labels are shown only when the configuration enables units and the item has
        // a non-empty unit; otherwise all six are hidden, whatever the unit is.
        if (config.showUnits() && !TextUtils.isEmpty(item.unit)) {
            curBalUnitTextView.setVisibility(View.VISIBLE);
            curBalUnitTextView.setText(item.unit);
            availBalUnitTextView.setVisibility(View.VISIBLE);
            availBalUnitTextView.setText(item.unit);
            plannedQtyUnitTextView.setVisibility(View.VISIBLE);
            plannedQtyUnitTextView.setText(item.unit);
            issuedQtyUnitTextView.setVisibility(View.VISIBLE);
            issuedQtyUnitTextView.setText(item.unit);
            receivedQtyUnitTextView.setVisibility(View.VISIBLE);
            receivedQtyUnitTextView.setText(item.unit);
            toReceiveQtyUnitTextView.setVisibility(View.VISIBLE);
            toReceiveQtyUnitTextView.setText(item.unit);
        } else {
            curBalUnitTextView.setVisibility(View.GONE);
            availBalUnitTextView.setVisibility(View.GONE);
            plannedQtyUnitTextView.setVisibility(View.GONE);
            issuedQtyUnitTextView.setVisibility(View.GONE);
            receivedQtyUnitTextView.setVisibility(View.GONE);
            toReceiveQtyUnitTextView.setVisibility(View.GONE);
        }

        // The lot row needs lotType to be exactly "LOT", with matching case; a null lotNum shows
        // as empty text.
        if ("LOT".equals(item.lotType)) {
            lotTextView.setText(ObjUtils.defaultIfNull(item.lotNum, ""));
            lotLayout.setVisibility(View.VISIBLE);
        } else {
            lotLayout.setVisibility(View.GONE);
        }
        // Only a positive plannedQty shows the reserved row and the bin selector. The label is
        // matched on resType ignoring case, and any other or null resType falls back to the
        // generic reserved label.
        if (item.plannedQty > 0) {
            // Set the planned balance type text for a clear identification
            if ("APSOFT".equalsIgnoreCase(item.resType) || "SOFT".equalsIgnoreCase(item.resType))
                plannedQtyLabelTextView.setText(R.string.reserved_soft_label);
            else if ("APHARD".equalsIgnoreCase(item.resType) || "HARD".equalsIgnoreCase(item.resType))
                plannedQtyLabelTextView.setText(R.string.reserved_hard_label);
            else if ("BACKORDER".equalsIgnoreCase(item.resType))
                plannedQtyLabelTextView.setText(R.string.reserved_backorder_label);
            else
                plannedQtyLabelTextView.setText(R.string.reserved_label);
            
            plannedQtyTextView.setText(getString(R.string.double_value, item.plannedQty));
            plannedQtyLayout.setVisibility(View.VISIBLE);
            binWidget.setVisibility(View.VISIBLE);
            // A null fromBin shows the literal text "No bin" here.
            selectBinTextView.setText(item.fromBin == null ? "No bin" : item.fromBin);
            // Each tap reads the default_site and default_storeroom user preferences, which are
            // empty strings when unset, and passes them to the provider's bin selection.
            binLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(view.getContext());
                    String defaultSite = preferences.getString("default_site", "");
                    String defaultStoreroom = preferences.getString("default_storeroom", "");
                    ((ConfirmedItemProvider) getContext()).openBinSelectionForCurrent(defaultSite, defaultStoreroom);
                }
            });
        } else {
            plannedQtyLayout.setVisibility(View.GONE);
            binWidget.setVisibility(View.GONE);
        }
        // Issued, received and to-receive rows each appear only for a value above zero; zero or
        // negative hides them.
        if (item.issuedQty > 0) {
            issuedQtyTextView.setText(getString(R.string.double_value, item.issuedQty));
            issuedQtyLayout.setVisibility(View.VISIBLE);
        } else {
            issuedQtyLayout.setVisibility(View.GONE);
        }
        if (item.receivedQty > 0) {
            receivedQtyTextView.setText(getString(R.string.double_value, item.receivedQty));
            receivedQtyLayout.setVisibility(View.VISIBLE);
        } else {
            receivedQtyLayout.setVisibility(View.GONE);
        }
        if (item.toReceiveQty > 0) {
            toReceiveQtyTextView.setText(getString(R.string.double_value, item.toReceiveQty));
            toReceiveQtyLayout.setVisibility(View.VISIBLE);
        } else {
            toReceiveQtyLayout.setVisibility(View.GONE);
        }

        // For a rotating item where the host shows asset selection, the asset list replaces the
        // numeric field and the quantity comes from the number of assets.
        if (item.rotating && ((ConfirmedItemProvider) getActivity()).showAssetSelectionLayout()) {
            // Null assets become an empty list, which clears any rows left in the adapter.
            if (((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem().assets != null)
                updateAssetNums(((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem().assets);
            else
                updateAssetNums(new ArrayList<ConfirmedItemContainer.ConfirmedAsset>());

            assetLayout.setVisibility(View.VISIBLE);

            quantityWidget.setVisibility(View.GONE);

            // In read-only mode the list is only a titled display, and the layout is made
            // unclickable so no selection opens.
            if (((ConfirmedItemProvider) getContext()).readOnlyAssetSelection()) {
                assetTextView.setText(R.string.assets_title);
                assetLayout.setClickable(false);
            }
            else {
                assetTextView.setText(R.string.tap_to_select_asset);

                assetLayout.setClickable(true);
                assetLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ConfirmedItemProvider) getContext()).openAssetSelectionForCurrent();
                    }
                });
            }
        } else {

            // qty is reloaded from the item's stored quantity, or 0 without an item, so the field
            // shows the committed value.
            if (((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem() == null)
                qty = 0;
            else
                qty = ((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem().qty;

            assetLayout.setVisibility(View.GONE);

            quantityWidget.setVisibility(View.VISIBLE);

            // Each text change is parsed. Empty or unparsable text leaves qty as it was, and a
            // negative number sets qty to 0 and rewrites the field. Example: typing "-2" sets qty
            // 0 and the text "0"; that rewrite re-enters this method, finds 0 equal to qty and
            // stops.
            quantityEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (s == null || s.toString().isEmpty()) {
                        return;
                    }

                    double currentVal;
                    try {
                        currentVal = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // This equality check ends the re-entry caused by the rewrite to "0" and by
                    // the setText of the current qty at the end of this branch.
                    if (currentVal == qty) {
                        // No change
                        return;
                    }

                    if (currentVal < 0) {
                        qty = 0;
                        quantityEditText.setText("0");
                    } else {
                        qty = currentVal;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Does nothing
                }

                public void afterTextChanged(Editable s) {
                    // Does nothing
                }
            });

            // Gaining focus empties the field for fresh entry. The watcher ignores empty text, so
            // qty keeps its earlier value until a number is typed.
            quantityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        quantityEditText.setText("");
                    }
                }
            });


            // The keyboard's Done action runs the same completion as the completion option;
            // returning true marks the action as handled.
            quantityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        complete();
                        return true;
                    }
                    return false;
                }
            });

            // Double.toString shows a whole number with a decimal part, for example 3 as "3.0".
            quantityEditText.setText(Double.toString(qty));
        }

        // The charge-to section is refreshed on both branches above.
        updateChargeToViews();
    }
    
    /**
     * Each of the five charge-to rows appears only when its item field is non-empty, and the whole
     * widget is hidden when the host's showChargeTo is false.
     */
    protected void updateChargeToViews() {
        ConfirmedItem item = ((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem();
        if (((ConfirmedItemProvider) getActivity()).showChargeTo()) {
            chargetoWidget.setVisibility(View.VISIBLE);
            
            if (!TextUtils.isEmpty(item.toStoreroom)) {
                storeroomLayout.setVisibility(View.VISIBLE);
                storeroomTextView.setText(item.toStoreroom);
            } else {
                storeroomLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.woNum)) {
                wonumLayout.setVisibility(View.VISIBLE);
                wonumTextView.setText(item.woNum);
            } else {
                wonumLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.location)) {
                locationLayout.setVisibility(View.VISIBLE);
                locationTextView.setText(item.location);
            } else {
                locationLayout.setVisibility(View.GONE);
            }
            
            if (!TextUtils.isEmpty(item.assetNum)) {
                assetNumLayout.setVisibility(View.VISIBLE);
                assetNumTextView.setText(item.assetNum);
            } else {
                assetNumLayout.setVisibility(View.GONE);
            }
            
            if (!TextUtils.isEmpty(item.glAccount)) {
                glAccountLayout.setVisibility(View.VISIBLE);
                glAccountTextView.setText(item.glAccount);
            } else {
                glAccountLayout.setVisibility(View.GONE);
            }
        } else {
            chargetoWidget.setVisibility(View.GONE);
        }
    }

    /**
     * The same rotating and asset-selection test as in updateQuantityViews picks the source.
     * Non-rotating items take the typed qty; rotating ones take the adapter's asset list, and
     * their quantity is its size, so three selected assets give 3.0.
     */
    protected void commitQuantity() {
        ConfirmedItem item = ((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem();
        if (!item.rotating || !((ConfirmedItemProvider) getContext()).showAssetSelectionLayout()) {
            item.qty = qty;
        }
        else {
            item.assets(assetAdapter.getAssets());
            item.qty = (double) assetAdapter.getItemCount();
        }
    }

    @Override
    protected void complete() {
        // Committing first means the checks below read the quantity just entered; updateView then
        // rebuilds the views from the updated item.
        commitQuantity();
        updateView();
        Util.hideKeyboard(getContext());
        
        ApplicationConfiguration config = ((IIMApplication) getActivity().getApplication()).getApplicationConfig();
        ConfirmedItem item = ((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem();
        ArrayList<ConfirmedAsset> assets = assetAdapter.getAssets();

        // Example: in a ReturnActivity with issuedQty 4, a quantity of 5 fails for a non-rotating
        // item.
        boolean returnOverIssue = !item.rotating && item.qty > item.issuedQty && getActivity() instanceof ReturnActivity;

        // What remains to receive is toReceiveQty minus receivedQty. Example: 10 ordered and 7
        // received allow 3, so 4 fails. In a ShipActivity this check applies only when there is
        // something to receive.
        boolean receiveOverOrdered = item.qty > (item.toReceiveQty - item.receivedQty) && (getActivity() instanceof ReceiveActivity ||
                (getActivity() instanceof ShipActivity && item.toReceiveQty > 0));
        
        // Rotating items skip this check; for them an empty selection is caught by noAssets
        // instead.
        boolean zeroQty = item.qty <= 0 && !item.rotating;

        // In issue, transfer and ship activities the quantity may not exceed the current balance,
        // unless a receive quantity is present or the configuration allows negative balance.
        boolean overBalance = item.qty > item.curBal && item.toReceiveQty <= 0
                && (getActivity() instanceof IssueActivity || getActivity() instanceof TransferActivity
                || getActivity() instanceof ShipActivity);
        boolean allowNegativeBalance = config.allowNegativeBalance();

        // The quantity passes if it fits within the available balance, or within available plus
        // planned for a hard reservation. Example: available 2 and planned 3 allow 4 under a hard
        // reservation, but 4 fails under a soft one.
        boolean overAvailable = !((item.qty <= item.availableBalance) || 
                (item.qty <= (item.availableBalance + item.plannedQty) && Util.isHardReservation(item.resType))) && 
                item.toReceiveQty <= 0 &&            (getActivity() instanceof IssueActivity || getActivity() instanceof TransferActivity
                        || getActivity() instanceof ShipActivity);

        // Verify if there are assets selected
        boolean noAssets = item.rotating && ((ConfirmedItemProvider) getContext()).showAssetSelectionLayout()
                && assets.size() == 0;

        boolean allowNegativeAvailable = config.allowNegativeAvailable();
        // Any single failed check blocks completion; the balance and available checks count only
        // when the configuration forbids going negative.
        boolean error = returnOverIssue || receiveOverOrdered || zeroQty || noAssets
                || ((!allowNegativeBalance) ? overBalance : false)
                || ((!allowNegativeAvailable) ? overAvailable : false);
        if (error) {
            // The title gains a " to <action>" suffix only for the five known activity types; any
            // other host keeps the plain title.
            String activity = null;
            String errorTitle = getString(R.string.couldnt_add_item);
            if (getActivity() instanceof IssueActivity) {
                activity = getString(R.string.issue);
            } else if (getActivity() instanceof ReturnActivity) {
                activity = getString(R.string.return_action);
            } else if (getActivity() instanceof ReceiveActivity) {
                activity = getString(R.string.receive);
            } else if (getActivity() instanceof TransferActivity) {
                activity = getString(R.string.transfer);
            } else if (getActivity() instanceof ShipActivity) {
                activity = getString(R.string.shipment);
            }
            if (!TextUtils.isEmpty(activity)) {
                errorTitle += " to " + activity;
            }
            // Every failed check adds its own bullet line, so one dialog can list several reasons.
            String errorMessage = getString(R.string.unable_to_add_item);
            if (zeroQty) {
                errorMessage += "\n* " + getString(R.string.quantity_is_zero);
            }
            if (returnOverIssue) {
                errorMessage += "\n* " + getString(R.string.return_greater_than_issue);
            }
            if (receiveOverOrdered) {
                errorMessage += "\n* " + getString(R.string.receive_greater_than_ordered);
            }
            if (noAssets) {
                errorMessage += "\n* " + getString(R.string.no_assets_selected);
            }
            if (!allowNegativeBalance && overBalance) {
                errorMessage += "\n* " + getString(R.string.negative_current_balance_message);
            }
            if (!allowNegativeAvailable && overAvailable) {
                errorMessage += "\n* " + getString(R.string.negative_available_message);
            }
            new AlertDialog.Builder(getActivity())
            .setTitle(errorTitle)
            .setMessage(errorMessage)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            
        } else {
            ((DetailsListener) getContext()).onDetailsComplete();
        }
    }

    @Override
    void print(String template) {
        // Printing stops with a toast when either the wrapped item or the provider's current item
        // is missing.
        if (getItem() == null || ((ConfirmedItemProvider)getContext()).getCurrentConfirmedItem() == null) {
            Toast.makeText(getContext(), getString(R.string.item_not_loaded), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getContext(), PrinterDiscoveryActivity.class);
        // The template is filled from the current item, and the resulting label goes to
        // PrinterDiscoveryActivity under the "Extra_Label" extra.
        String label = BarcodeMapper.parseConfirmedItemIntoLabel(template, ((ConfirmedItemProvider)getContext()).getCurrentConfirmedItem());
        intent.putExtra("Extra_Label", label);
        startActivity(intent);
    }

    @Override
    protected void clearFocus() {
        quantityEditText.clearFocus();
    }

    @Override
    protected void setEntryFocus() {
        // Focus is forced only for a non-rotating item with no positive quantity yet; the focus
        // listener then empties the field.
        if (((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem().qty <= 0 && !((ConfirmedItemProvider) getContext()).getCurrentConfirmedItem().rotating) {
            quantityEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is requested for whichever view now holds focus in the activity.
            imm.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void updateAssetNums(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assets) {
        // An empty list clears the adapter's rows and returns early, so the list's visibility is
        // left as it was.
        if (assets.size() <= 0) {
            assetAdapter.setData(assets);
            assetAdapter.notifyDataSetChanged();
            return;
        }

        // A non-empty list makes the asset list visible before its rows are replaced.
        assetnumRecyclerView.setVisibility(View.VISIBLE);
        assetAdapter.setData(assets);
        assetAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean showCompletionOption() {
        // The completion option is always offered for this fragment.
        return true;
    }

    /**
     * Contract the host must meet. It supplies the current item and decides which sections are
     * shown, whether assets are read-only, and how asset and bin selection open.
     */
    public interface ConfirmedItemProvider {
        ConfirmedItem getCurrentConfirmedItem();

        boolean showAssetSelectionLayout();
        void openAssetSelectionForCurrent();

        boolean readOnlyAssetSelection();

        /**
         * Site and storeroom come from the user preferences read in the bin tap handler, and may
         * be empty strings.
         */
        void openBinSelectionForCurrent(String defaultSite, String defaultStoreroom);

        boolean showBalanceDetails();

        boolean showChargeTo();
    }

    /**
     * Row source for the selected assets. setData keeps the list reference it is given, and
     * getAssets hands that same reference to commitQuantity and complete.
     */
    public class AssetNumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ConfirmedItemContainer.ConfirmedAsset> assets = new ArrayList<>();

        public void setData(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assets) {
            this.assets = assets;
        }

        public ArrayList<ConfirmedItemContainer.ConfirmedAsset> getAssets() {
            return assets;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            AssetNumAdapter.AssetViewHolder vh = (AssetNumAdapter.AssetViewHolder) holder;

            ConfirmedItemContainer.ConfirmedAsset asset = assets.get(position);
            // The checkbox is always hidden, because these rows only display the selection.
            vh.checkbox.setVisibility(View.GONE);
            vh.setAssetNum(asset.getAssetNumber());
            vh.setSerialNum(asset.getSerialNumber());
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_asset, parent, false);
            return new AssetNumAdapter.AssetViewHolder(view);
        }

        private class AssetViewHolder extends RecyclerView.ViewHolder {
            private final TextView assetNum;
            private final TextView serialNum;
            private final ImageView checkbox;

            AssetViewHolder(View itemView) {
                super(itemView);

                assetNum = (TextView) itemView.findViewById(R.id.row_asset_num);
                serialNum = (TextView) itemView.findViewById(R.id.row_asset_serialnum);
                checkbox = (ImageView) itemView.findViewById(R.id.row_asset_check);
            }

            void setAssetNum(String nameNum) {
                assetNum.setText(nameNum);
            }

            /**
             * An empty or null serial shows the no_serial_number text; otherwise it is shown
             * through the serial_num_label format. Both paths replace the raw text set on the
             * first line.
             */
            void setSerialNum(String serialNum) {
                this.serialNum.setText(serialNum);

                if (TextUtils.isEmpty(serialNum)) {
                    this.serialNum.setText(R.string.no_serial_number);
                }
                else {
                    this.serialNum.setText(this.serialNum.getResources().getString(R.string.serial_num_label, serialNum));
                }
            }
        }
    }
}
