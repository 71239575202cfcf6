/*
 * Runs the parts-issue screen. The user picks a work order, a person and stock balances, and the
 * resulting items are sent as one issue command. Each chosen balance becomes a pending item, which
 * the detail, bin and asset fragments edit through the callback interfaces this activity
 * implements, and which is then added to a shared confirmed-item container. The work order,
 * person, pending item and container survive recreation through the saved-state Bundle. Changes
 * are broadcast as DataModelEvent posts on the default EventBus, tagged with a model class name so
 * subscribers can refresh. tryComplete validates quantities against bin and inventory balances,
 * then completeIssue builds the command and closes the activity.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.IssueCommand;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Person;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class IssueActivity extends AppCompatActivity implements SelectWorkOrderFragment.WorkOrderSelector,
                                                                SelectPersonFragment.PersonSelector,
                                                                ConfirmedItemContainer.ConfirmedItemHolder,
                                                                SelectBalanceFragment.BalanceReceiver,
                                                                SelectBinFragment.IssueBinPicker,
                                                                ItemDetailsBaseFragment.DetailsListener,
                                                                ItemDetailsQuantityFragment.ConfirmedItemProvider,
                                                                SelectAssetsFragment.AssetsSelectionProvider,
                                                                ConfirmedItemFragment.ConfirmedItemsListener,
                                                                IssueFragment.IssueInterface {

    /**
     * Items confirmed for this issue. It is created in onCreate before restoreState loads saved
     * items into it. Its count drives the discard prompts and the checks in canComplete and
     * tryComplete.
     */
    ConfirmedItemContainer container;
    /**
     * The item being edited by the detail, bin and asset fragments. setPendingItem or
     * openDetailsForItem sets it and onDetailsComplete clears it. Several callbacks read its
     * fields directly, so they need it to be set first.
     */
    ConfirmedItemContainer.ConfirmedItem pendingItem;
    /**
     * Set together with wo_num by performWorkOrderUpdate; restoreState brings them back only when
     * both saved keys are present.
     */
    public String wo_site = null;
    public String wo_num = null;
    /**
     * Person the parts are issued to; tryComplete refuses to proceed while it is empty.
     */
    public String person_id = null;
    /**
     * Bit flags set by tryComplete. 0x01 means some item's quantity exceeds its bin's current
     * balance. 0x10 means an inventory's total quantity exceeds its available balance plus any
     * hard-reserved planned quantity. Each warning dialog's OK clears its own bit.
     */
    private int overIssuing = 0;

    /**
     * Bundle key for the pending item, shared by onSaveInstanceState and restoreState.
     */
    private static final String PENDING_ITEM = "PendingItem";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before restoreState, which loads saved confirmed items into it.
        container = new ConfirmedItemContainer(this);

        restoreState(savedInstanceState);

        setContentView(R.layout.activity_issue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores existing fragments, so the tag lookup
        // keeps a second IssueFragment from being stacked on the first.
        if (getSupportFragmentManager().findFragmentByTag(IssueFragment.class.toString()) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.issue_content_container, new IssueFragment(), IssueFragment.class.toString()).commit();
        }

        updateSubtitle();
    }

    /**
     * Does nothing on a fresh start. The string keys are checked with containsKey because
     * onSaveInstanceState writes each one only when it is non-empty.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        container.load(savedInstanceState);

        if (savedInstanceState.containsKey(PENDING_ITEM)) {
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);
        }

        if (savedInstanceState.containsKey("Wonum") && savedInstanceState.containsKey("Site")) {
            wo_site = savedInstanceState.getString("Site");
            wo_num = savedInstanceState.getString("Wonum");
        }

        if (savedInstanceState.containsKey("Person")) {
            person_id = savedInstanceState.getString("Person");
        }

        // Posts an untagged event so subscribers re-read the restored work order, person and
        // items.
        EventBus.getDefault().post(new DataModelEvent());
    }

    @Override
    public void onBackPressed() {
        // Pops any open selection or detail fragment first. At the root screen it asks before
        // discarding only when items have been confirmed; with none it cancels straight away.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            super.onBackPressed();
        } else {
            if (canComplete()) {
                new AlertDialog.Builder(this).setTitle(R.string.discard_issue_title)
                        .setMessage(R.string.discard_transaction_warning)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each fragment receives the result with the request code masked to its low 16 bits. The
        // support library stores a fragment index in the upper bits of codes it starts for
        // fragments, so masking restores the code the fragment used.
        getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode & 0x0000ffff, resultCode, data);
            }
        }
    }

    @Override
    public String getWoNum() {
        return wo_num;
    }

    @Override
    public String getPerson() {
        return person_id;
    }

    /**
     * Stores the new work order, tells listeners, closes the selection fragment if one is showing
     * and hides the keyboard.
     */
    private void performWorkOrderUpdate(String site, String wonum) {
                wo_site = site;
                wo_num = wonum;

                // notify to update work order label
                EventBus.getDefault().post(new DataModelEvent(WorkOrder.class.toString()));

                // With entries on the back stack, onBackPressed only pops one, so this never
                // reaches the discard dialog or finishes the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    onBackPressed();
                }

                // Hides the soft keyboard left open from typing in the selector.
                View view = IssueActivity.this.getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
    }

    @Override
    public void updateWorkOrder(final String site, final String wonum) {

        // Calls equals on the arguments, so site and wonum must be non-null. Picking the current
        // work order again only closes the selector.
        if (site.equals(wo_site) && wonum.equals(wo_num)) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                onBackPressed();
            }

            return; // same wo
        }

        // Changing work order while items are confirmed asks first. Yes clears the container and
        // applies the change. No keeps the old work order and just closes the selector.
        if (container.count() > 0) {
            //ask user
            new AlertDialog.Builder(this)
                    .setTitle(R.string.discard_changes_title)
                    .setMessage(R.string.discard_changes_warning)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            container.clear();

                            performWorkOrderUpdate(site, wonum);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                onBackPressed();
                            }
                        }
                    })
            .show();
        } else {
            // no changes pending - just update
            performWorkOrderUpdate(site, wonum);
        }
    }

    @Override
    public void updatePerson(String person) {
        // Unlike a work order change, changing the person keeps the confirmed items and asks
        // nothing.
        person_id = person;

        EventBus.getDefault().post(new DataModelEvent(Person.class.toString()));

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
        }

        View view = IssueActivity.this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the default site and storeroom from user preferences, but only when both are
     * non-empty; otherwise the subtitle is left unchanged.
     */
    private void updateSubtitle() {
        String site = SharedPreferenceGetter.getUserPreferences(this).getString("default_site", "");
        String storeroom = SharedPreferenceGetter.getUserPreferences(this).getString("default_storeroom", "");

        if (!site.isEmpty() && !storeroom.isEmpty()) {
            String subtitle = getString(R.string.storeroom_site_label, site, storeroom);

            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Empty identifiers are not written, so restoreState treats them as never selected and
        // leaves the fields null.
        container.save(outState);

        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM, pendingItem);
        }

        if (wo_num != null && !wo_num.isEmpty()) {
            outState.putString("Wonum", wo_num);
        }
        if (wo_site != null && !wo_site.isEmpty()) {
            outState.putString("Site", wo_site);
        }
        if (person_id != null && !person_id.isEmpty()) {
            outState.putString("Person", person_id);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public ConfirmedItemContainer getConfirmedItemsContainer() {
        return container;
    }

    /**
     * These three callbacks post the same event tagged with the confirmed-item class name, so
     * listeners redraw from the container whatever changed.
     */
    @Override
    public void refreshFragmentLayout() {
        // notify to update confirm items container
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshFragmentLayout(ConfirmedItemContainer.ConfirmedItem confirmedItem) {
        // notify to update confirm items container
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshLayoutRemovedItem(ConfirmedItemContainer.ConfirmedItem confirmedItem) {
        // notify to update confirm items container
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void openDetailsForItem(ConfirmedItemContainer.ConfirmedItem item, ImageView itemIcon, TextView qtyForItem) {
        // pendingItem points at the container's own entry, so edits made in the details screen
        // apply in place. onDetailsComplete will not add it again because its balance id is
        // already present.
        pendingItem = item;

        // Shared-element transition from the issue list. The row's position is the item's index in
        // the container.
        ItemDetailTransition.transitionTo(getSupportFragmentManager().findFragmentByTag(IssueFragment.class.toString()),
                                            R.id.issue_content_container,
                                            itemIcon,
                                            qtyForItem,
                                            container.getItems().indexOf(item),
                                            new ItemDetailsQuantityFragment(),
                                            null);
    }

    @Override
    public String getDeletionString() {
        return getString(R.string.removing_item_from_issue);
    }

    /**
     * Closes the bin selector and copies the chosen bin, its current balance, lot and condition
     * onto the pending item before the redraw event.
     */
    @Override
    public void issueBin(Balance balance) {
        getSupportFragmentManager().popBackStack();
        pendingItem.fromBin = balance.binNum;
        pendingItem.curBal = balance.curBal;
        pendingItem.lotNum = balance.lotNum;
        pendingItem.conditionCode = balance.conditionCode;

        refreshFragmentLayout(pendingItem);
    }

    /**
     * Variant used when the list row's views are available: animates the icon and quantity into
     * the details screen.
     */
    @Override
    public void onBalanceSelected(Balance balance, ImageView itemIcon, TextView qtyForItem, int itemPosition) {
        setPendingItem(balance);

        ItemDetailTransition.transitionTo(getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString()),
                                            R.id.issue_content_container,
                                            itemIcon,
                                            qtyForItem,
                                            itemPosition,
                                            new ItemDetailsQuantityFragment(),
                                            null);
    }

    /**
     * Variant without row views: fades in the details screen instead and closes the balance
     * fragment's search styling. The details fragment replaces the content and can be popped off
     * the back stack.
     */
    @Override
    public void onBalanceSelected(Balance balance) {
        setPendingItem(balance);

        ItemDetailsQuantityFragment fragment = new ItemDetailsQuantityFragment();

        fragment.setEnterTransition(new Fade().setDuration(100));
        fragment.setExitTransition(new Fade().setDuration(100));

        Fragment balanceFragment = getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        if(balanceFragment != null){
            android.support.v7.widget.SearchView searchView = null;
            if(balanceFragment instanceof ItemDetailTransition.SearchableFragment)
                searchView = ((ItemDetailTransition.SearchableFragment) balanceFragment).getSearchView();
            SearchAnimation.closeSearchStyle((AppCompatActivity) balanceFragment.getActivity(),
                    searchView);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.issue_content_container,
                                                                fragment,
                                                                ItemDetailsQuantityFragment.class.toString()).addToBackStack(ItemDetailsQuantityFragment.class.toString()).commit();
    }

    /**
     * Looks up the container by the balance record id. A match reuses the confirmed entry, so
     * selecting the same balance twice edits one item rather than adding a duplicate.
     */
    private void setPendingItem(Balance balance) {
        if (container.containsItem(balance.getRecordId())) {
            //existing item (ie. rotating), not a new pendingItem
            pendingItem = container.findItemForBalanceId(balance.getRecordId());
        } else {
            // Builds a new item from the balance, its item and its inventory. A missing image id
            // becomes -1 and a missing commodity or commodity group becomes an empty string.
            pendingItem = new ConfirmedItemContainer.ConfirmedItem()
                    .balanceId(balance.getRecordId())
                    .itemId(balance.item.getRecordId())
                    .itemNum(balance.item.itemNum)
                    .imgLibId(balance.item.imglibid == null ? -1 : balance.item.imglibid)
                    .description(balance.itemDescription)
                    .commodity(balance.item.commodity != null ? balance.item.commodity : "")
                    .commodityGroup(balance.item.commodityGroup != null ? balance.item.commodityGroup : "")
                    .binQty(balance.curBal)
                    .fromBin(balance.binNum)
                    .unit(balance.inventory.issueUnit)
                    .inventoryIdLocal(balance.inventory.getId())
                    .availableBalance(balance.inventory.availableBalance)
                    .conditionEnabled(balance.item.conditionEnabled)
                    .conditionCode(balance.conditionCode)
                    .lotType(balance.item.lotType)
                    .lotNum(balance.lotNum)
                    .rotating(balance.item.rotating);

            // Planned quantity is copied only when present. The reservation id falls back to -1
            // when the balance has none.
            if (balance.plannedQty != null) pendingItem.plannedQty(balance.plannedQty);
            if (balance.invReseveIdLocal != null) pendingItem.invReserveIdLocal(balance.invReseveIdLocal);
            else pendingItem.invReserveIdLocal(-1);
            pendingItem.resType = ObjUtils.defaultIfNull(balance.resType, "");
            // A new item starts at zero quantity with no assets, which tryComplete rejects until
            // the user enters a quantity or picks assets.
            pendingItem.qty = 0d;
            pendingItem.assets = new ArrayList<>();
        }
    }

    /**
     * Adds the pending item only when it is new, then clears it so the next selection starts
     * fresh.
     */
    @Override
    public void onDetailsComplete() {
        // add to confirm container
        if (!container.containsItem(pendingItem.balanceId)) {
            container.addItem(pendingItem);
        }

        pendingItem = null;

        // Pops the latest back-stack entry, then one more if entries remain, per the existing
        // notes about the balance and search fragments.
        getSupportFragmentManager().popBackStack(); //balance fragment

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            //if from issue search
            getSupportFragmentManager().popBackStack(); //search fragment
        }
    }

    /**
     * Requires a pending item; there is no null check.
     */
    @Override
    public long getItemRecordIdSynchronous() {
        return pendingItem.itemId;
    }

    @Override
    public ConfirmedItemContainer.ConfirmedItem getCurrentConfirmedItem() {
        return pendingItem;
    }

    /**
     * Added over the details fragment rather than replacing it, so receiveAssetNums can still find
     * the details fragment by tag and refresh it.
     */
    @Override
    public void openAssetSelectionForCurrent() {
        SelectAssetsFragment fragment = new SelectAssetsFragment();

        fragment.setEnterTransition(new Fade().setDuration(100));
        fragment.setExitTransition(new Fade().setDuration(100));

        getSupportFragmentManager().beginTransaction()
                .add(R.id.issue_content_container, fragment , SelectAssetsFragment.class.toString())
                .addToBackStack(SelectAssetsFragment.class.toString()).commit();
    }

    @Override
    public int getContentContainerResource() {
        return R.id.issue_content_container;
    }

    /**
     * These flags set up the shared details screen for an issue. Asset selection, balance details
     * and the source bin are shown; charge-to and every destination field are hidden.
     */
    @Override
    public boolean showAssetSelectionLayout() {
        return true;
    }

    @Override
    public boolean showBalanceDetails() {
        return true;
    }

    @Override
    public boolean showChargeTo() {
        return false;
    }

    @Override
    public boolean showFromBin() {
        return true;
    }

    @Override
    public boolean showToBin() {
        return false;
    }

    @Override
    public boolean showToLot() {
        return false;
    }

    @Override
    public boolean showToLotSelectable() {
        return false;
    }

    @Override
    public boolean showToCondition() {
        return false;
    }

    @Override
    public boolean showToStoreroom() {
        return false;
    }

    /**
     * Opens the bin picker for the given site and storeroom. The item number is passed only when
     * an item is pending, and picking a bin is enabled.
     */
    @Override
    public void openBinSelectionForCurrent(String site, String storeroom) {
        SelectBinFragment fragment = new SelectBinFragment();
        Bundle args = new Bundle();

        args.putString("Site", site);
        args.putString("Storeroom", storeroom);

        if (pendingItem != null) {
            args.putString("ItemNum", pendingItem.itemNum);
        }

        args.putBoolean("CanPick", true);
        args.putBoolean("loaditemBalance", true);

        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.issue_content_container, fragment , SelectBinFragment.class.toString())
                .addToBackStack(SelectBinFragment.class.toString()).commit();
    }

    @Override
    public ArrayList<ConfirmedItemContainer.ConfirmedAsset> getInitialAssetNums() {
        return pendingItem.assets;
    }

    @Override
    public long getAssociatedBalanceId() {
        return pendingItem.balanceId;
    }

    @Override
    public boolean isDataReady() {
        return true;
    }

    /**
     * An empty list leaves the item's existing assets as they were. A non-empty list replaces them
     * and refreshes the details fragment, which must still be in the manager. The asset selector
     * is popped either way.
     */
    @Override
    public void receiveAssetNums(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assets) {
        if (assets.size() > 0) {
            pendingItem.assets = assets;

            ItemDetailsQuantityFragment fragment = (ItemDetailsQuantityFragment)getSupportFragmentManager().findFragmentByTag(ItemDetailsQuantityFragment.class.toString());

            fragment.updateView();
        }

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean readOnlyAssetSelection() {
        return false;
    }

    /**
     * True when at least one item is confirmed; onBackPressed uses it to decide whether to confirm
     * discarding.
     */
    public boolean canComplete() {
        return container.count() != 0;
    }

    /**
     * Checks run in order: work order, person, at least one item, each item's quantity and bin
     * balance, then each inventory's available balance. The first failure shows a message and
     * stops, and only a full pass reaches the warnings or completeIssue.
     */
    public void tryComplete() {
        if (TextUtils.isEmpty(wo_num)) {
            Toast.makeText(this, R.string.no_work_order, Toast.LENGTH_LONG).show();

            Constants.INFORMER_APP_LOGGER.warn("Tried to Issue - no work order");

            return;
        }
        if (TextUtils.isEmpty(person_id)) {
            Toast.makeText(this, R.string.no_person, Toast.LENGTH_LONG).show();

            Constants.INFORMER_APP_LOGGER.warn("Tried to Issue - no person");

            return;
        }
        if (container.count() == 0) {
            Toast.makeText(this, R.string.no_items_to_issue, Toast.LENGTH_LONG).show();

            Constants.INFORMER_APP_LOGGER.warn("Tried to Issue - no items");

            return;
        }

        ApplicationConfiguration config = ((IIMApplication)getApplication()).getApplicationConfig();

        // Keyed by the item's local inventory id, so items from different bins of the same
        // inventory are totalled together.
        HashMap<Long, Double> issueQuantityMap = new HashMap<>();
        HashMap<Long, Double> availableQuantityMap = new HashMap<>();
        HashMap<Long, Double> plannedQtyMap = new HashMap<>();

        // flags are recomputed on every attempt
        overIssuing = 0;

        for (ConfirmedItemContainer.ConfirmedItem confirmedItem : container.getItems()) {
            // Rotating items need at least one selected asset; others need a quantity above zero.
            // Either failure stops the whole attempt with a toast.
            if (confirmedItem.rotating ? confirmedItem.assets.isEmpty() : confirmedItem.qty <= 0) {
                Toast.makeText(this, R.string.issue_zero_quantity_error, Toast.LENGTH_LONG).show();
                return;
            } else if (!config.allowNegativeBalance() && confirmedItem.qty > confirmedItem.curBal) {
                //negative balances not allowed
                new AlertDialog.Builder(this)
                        .setTitle(R.string.negative_balance)
                        .setMessage(TextUtils.isEmpty(confirmedItem.fromBin) ?
                                getString(R.string.negative_balance_message) :
                                getString(R.string.negative_bin_balance_message, confirmedItem.fromBin))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            } else {
                // Reaching this branch with quantity above the bin balance means negative balances
                // are allowed, so it only raises the warning flag.
                if (confirmedItem.qty > confirmedItem.curBal) {
                    overIssuing = overIssuing | 0x01; //flag for over issuing
                }

                // Available balance belongs to the inventory, so the first item's value is kept,
                // not summed.
                if (!availableQuantityMap.containsKey(confirmedItem.inventoryIdLocal)) {
                    availableQuantityMap.put(confirmedItem.inventoryIdLocal, confirmedItem.availableBalance);
                }

                // Planned quantities are totalled only for hard reservations. That total is added
                // to the available balance in the check below.
                if (Util.isHardReservation(confirmedItem.resType)) {
                    if (!plannedQtyMap.containsKey(confirmedItem.inventoryIdLocal)) {
                        plannedQtyMap.put(confirmedItem.inventoryIdLocal, confirmedItem.plannedQty);
                    } else {
                        plannedQtyMap.put(confirmedItem.inventoryIdLocal, confirmedItem.plannedQty + plannedQtyMap.get(confirmedItem.inventoryIdLocal));
                    }
                }

                if (!issueQuantityMap.containsKey(confirmedItem.inventoryIdLocal)) {
                    issueQuantityMap.put(confirmedItem.inventoryIdLocal, confirmedItem.qty);
                } else {
                    issueQuantityMap.put(confirmedItem.inventoryIdLocal, confirmedItem.qty + issueQuantityMap.get(confirmedItem.inventoryIdLocal));
                }
            }
        }

        // Example: available 5, hard-reserved planned 3, and two items issuing 4 and 5. The total
        // 9 exceeds 5 + 3 = 8, so the attempt is blocked when negative available is disallowed and
        // flagged 0x10 otherwise.
        for (Long inventoryLocalId : availableQuantityMap.keySet()) {
            double plannedSum = plannedQtyMap.containsKey(inventoryLocalId) ? plannedQtyMap.get(inventoryLocalId) : 0;

            if (!(issueQuantityMap.get(inventoryLocalId) <= (availableQuantityMap.get(inventoryLocalId) + plannedSum))) {
                if (!config.allowNegativeAvailable()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.negative_available_title)
                            .setMessage(R.string.negative_available_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                } else {
                    overIssuing = overIssuing | 0x10; //flag for over issuing available
                }
            }
        }

        // With both flags set, both warnings are shown. Each OK clears only its own bit, and
        // completeIssue runs only when the last bit clears, so it runs once. Cancel leaves the
        // flags, which the next tryComplete resets.
        if (overIssuing > 0) {
            if ((overIssuing & 0x01) == 1) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.issuing_more_current_balance)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overIssuing &= ~0x01;
                                if (overIssuing == 0) {
                                    completeIssue();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            if ((overIssuing & 0x10) == 0x10) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.issuing_more_available_balance)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overIssuing &= ~0x10;
                                if (overIssuing == 0) {
                                    completeIssue();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        } else {
            completeIssue();
        }
    }

    /**
     * Builds one issue command stamped with the current time, the person, the work order and the
     * default storeroom and site from preferences. It then runs it through CommandExecTask with
     * success and failure messages and closes the activity straight away.
     */
    private void completeIssue() {
        IssueCommand command = new IssueCommand();

        command.transactionDate = new Date();
        command.issueto = person_id;
        command.wonum = wo_num;
        command.wositeid = wo_site;

        // The description counts confirmed items, not usage lines, so a rotating item with several
        // assets counts once.
        String desc = getString(R.string.command_issue_description,
                                person_id,
                                wo_num,
                                container.getItems().size());
        command.commandDescription = desc;

        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this);
        command.storeroom = prefs.getString("default_storeroom", "");
        command.siteid = prefs.getString("default_site", "");

        // Rotating items give one line per asset with quantity 1; a rotating item with three
        // assets gives three lines. Any other item gives one line with its entered quantity.
        for (ConfirmedItemContainer.ConfirmedItem item : container.getItems()) {
            if (item.rotating) {
                for (ConfirmedItemContainer.ConfirmedAsset asset : item.assets) {
                    InventoryUsageLine line = new InventoryUsageLine();

                    line.itemnum = item.itemNum;
                    line.binnum = item.fromBin;
                    // The lot number is sent only when the item's lot type is exactly "LOT";
                    // otherwise it is null.
                    line.lotNum = "LOT".equals(item.lotType) ? item.lotNum : null;
                    line.qty = 1.0;
                    line.rotatingassetnum = asset.getAssetNumber();
                    line.conditioncode = item.conditionCode;
                    // The reservation id is -1 for items created without a reservation, as set in
                    // setPendingItem.
                    line.invReserveId = item.invReserveIdLocal;

                    command.lines.add(line);
                }
            } else {
                InventoryUsageLine line = new InventoryUsageLine();

                line.itemnum = item.itemNum;
                line.binnum = item.fromBin;
                line.qty = item.qty;
                line.lotNum = "LOT".equals(item.lotType) ? item.lotNum : null;
                line.conditioncode = item.conditionCode;
                line.invReserveId = item.invReserveIdLocal;

                command.lines.add(line);
            }
        }

        (new CommandExecTask(this, command)).setSuccessUserMessage(R.string.issue_complete)
                .setFailureLogMessage("Could not complete Issue")
                .setFailureUserMessage(R.string.could_not_complete_issue)
                .execute();

        finish();
    }
}
