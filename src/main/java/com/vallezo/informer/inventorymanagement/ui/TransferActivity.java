/*
 * Runs a stock transfer screen that moves items from the user's default site and storeroom to
 * chosen destinations. Picking a balance builds a pending item. Storeroom, bin and asset pickers
 * stacked on the back stack fill in its destination and assets. Once details are complete the
 * pending item joins the container of confirmed items. tryComplete checks the container against
 * balances and configuration, may ask for confirmation, then builds a TransferCommand with one
 * usage line per item or per asset, runs it and closes the screen.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.TransferCommand;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TransferActivity extends AppCompatActivity implements
        SelectStoreroomFragment.StoreroomReceiver, SelectBinFragment.BinReceiver,
        ItemDetailsBaseFragment.DetailsListener,
        ConfirmedItemContainer.ConfirmedItemHolder, SelectBalanceFragment.BalanceReceiver, ItemDetailsQuantityFragment.ConfirmedItemProvider,
        ItemDetailsQuantityDestinationFragment.DestinationDetailsProvider, ConfirmedItemFragment.ConfirmedItemsListener,
        DataModelEvent.DataProvider, SelectAssetsFragment.AssetsSelectionProvider {

    /**
     * Bundle key under which the pending item survives recreation, separate from the container's
     * own saved keys.
     */
    private final static String PENDING_ITEM = "PendingItem";

    /**
     * Bit flags set by tryComplete: 0b00001 means some line exceeds its current balance, 0b10000
     * means an inventory's summed quantity exceeds its available balance. Each warning dialog
     * clears its own bit, and the transfer runs only when the value returns to 0.
     */
    private int overIssuing = 0;

    /**
     * Items already confirmed for this transfer; saved and restored with the activity and handed
     * to fragments through getConfirmedItemsContainer.
     */
    ConfirmedItemContainer container;
    /**
     * Item currently being edited in the detail and picker fragments; it is null when nothing is
     * being edited, and all picker callbacks write into it.
     */
    ConfirmedItemContainer.ConfirmedItem pendingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The container must exist before restoreState, which loads saved items into it.
        container = new ConfirmedItemContainer(this);

        restoreState(savedInstanceState);

        setContentView(R.layout.activity_transfer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments survive recreation, so the root fragment is added only on first creation;
        // adding it again would stack a duplicate over the restored one.
        if (getSupportFragmentManager().findFragmentByTag(TransferFragment.class.toString()) == null) {
            Fragment transferFragment = new TransferFragment();

            // A "SavedState" extra is the bundle onBackPressed returned earlier, passed on so the
            // root fragment can rebuild a previously saved transfer.
            if (getIntent().hasExtra("SavedState")) {
                Bundle b = new Bundle();
                b.putParcelable("SavedState", getIntent().getParcelableExtra("SavedState"));
                transferFragment.setArguments(b);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.transfer_content_container, transferFragment,
                            TransferFragment.class.toString())
                    .commit();
        }

        updateSubtitle();
    }

    @Override
    protected void onActivityResult(int requestCodeOrig, int resultCode, Intent data){
        // Keeps only the low 16 bits, which removes the fragment index the support library packs
        // into the upper bits; for example 0x00020005 becomes 5, the code the fragment itself
        // used.
        int requestCode = 0xFFFF & requestCodeOrig;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        List<Fragment> fragList = getSupportFragmentManager().getFragments();

        if (fragList != null) {
            // Every attached fragment receives the result, and each one must check the request
            // code itself.
            for (Fragment f : fragList) {

                f.onActivityResult(requestCode, resultCode, data);

            }
        }
    }

    @Override
    public void onBackPressed() {

        // Only at the root screen is leaving treated as abandoning the transfer; with pickers or
        // details open, back just pops the top fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

            if (canComplete()) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.save_transfer_title)
                        .setMessage(R.string.save_transfer_transaction)
                        .setPositiveButton(R.string.yes, (dialog, i) -> {

                            // Even when saving, the result is RESULT_CANCELED; the caller tells
                            // the cases apart by the "SavedState" extra, which onCreate later
                            // feeds back to TransferFragment.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("SavedState", getItemsState());
                            setResult(RESULT_CANCELED, resultIntent);
                            finish();

                        })
                        .setNegativeButton(R.string.no, (dialog, i) -> {
                            setResult(RESULT_CANCELED);
                            finish();
                        })
                        .show();

            } else {

                setResult(RESULT_CANCELED);
                finish();

            }

        } else {

            super.onBackPressed();

        }

    }

    @Override
    public void receiveStoreroom(String site, String description, String storeroom) {
        // Closes the storeroom picker, records the destination, tells listeners the item changed,
        // then opens the bin picker for that storeroom. Choosing a destination is therefore always
        // a two-step storeroom-then-bin flow.
        getSupportFragmentManager().popBackStack();
        pendingItem.toSite = site;
        pendingItem.toStoreroom = storeroom;

        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));

        openBinSelection(site, storeroom);
    }

    @Override
    public void receiveBin(StoreroomBinInfo binInfo) {
        // Closes the bin picker, stores the chosen bin as the pending item's destination bin and
        // notifies listeners.
        getSupportFragmentManager().popBackStack();
        pendingItem.toBin = binInfo.binNum;

        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void onDetailsComplete() {

        // An item opened again from the confirmed list is the same object already held, so the
        // check stops it from being added twice.
        if (!container.containsItem(pendingItem)) {
            container.addItem(pendingItem);
        }
        pendingItem = null;

        // popBackStack is asynchronous, so the count stays fixed during the loop, and one pop is
        // queued per entry. That clears the whole stack back to the root fragment.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public long getItemRecordIdSynchronous() {
        return pendingItem.itemId;
    }

    @Override
    public int getContentContainerResource() {
        return R.id.transfer_content_container;
    }

    @Override
    public boolean readOnlyAssetSelection() {
        return false;
    }

    @Override
    public boolean showToStoreroom() {
        return true;
    }

    @Override
    public boolean showToBin() {
        return true;
    }

    @Override
    public boolean showToCondition() {
        return false;
    }

    @Override
    public boolean showChargeTo() {
        return false;
    }

    @Override
    public boolean showAssetSelectionLayout() {
        return true;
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
    public boolean showFromBin() {
        return true;
    }

    @Override
    public boolean showBalanceDetails() { return true; }

    /**
     * Data needs no loading step here, so fragments may read from the activity at once.
     */
    @Override
    public boolean isDataReady() {
        return true;
    }

    @Override
    public ConfirmedItemContainer getConfirmedItemsContainer() {
        return container;
    }

    @Override
    public void refreshFragmentLayout() {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshFragmentLayout(ConfirmedItemContainer.ConfirmedItem item) {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshLayoutRemovedItem(ConfirmedItemContainer.ConfirmedItem item) {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void openBinSelection(String site, String storeroom) {

        SelectBinFragment binFrag = new SelectBinFragment();

        Bundle binFragArgs = new Bundle();
        binFragArgs.putString("Site", site);
        binFragArgs.putString("Storeroom", storeroom);
        // The item number is passed only while an item is being edited, so the bin list can use
        // it.
        if (pendingItem != null) {
            binFragArgs.putString("ItemNum", pendingItem.itemNum);
        }
        // "CanPick" lets the bin list return a selection through receiveBin.
        binFragArgs.putBoolean("CanPick", true);

        binFrag.setArguments(binFragArgs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binFrag.setEnterTransition(new Slide().setDuration(300));
            binFrag.setExitTransition(new Slide().setDuration(300));

            // The root fragment slides out too, so both fragments animate together; this assumes
            // TransferFragment is already attached.
            getSupportFragmentManager().findFragmentByTag(TransferFragment.class.toString())
                    .setExitTransition(new Slide().setDuration(300));
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.transfer_content_container, binFrag, SelectBinFragment.class.toString())
                .addToBackStack(SelectBinFragment.class.toString())
                .commit();
    }

    @Override
    public void openStoreroomSelection(String site) {

        // "RestrictToItemSite" limits the storeroom list to the given site.
        SelectStoreroomFragment fragment = new SelectStoreroomFragment();

        Bundle b = new Bundle();
        b.putString("RestrictToItemSite", site);
        fragment.setArguments(b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.setEnterTransition(new Slide().setDuration(300));
            fragment.setExitTransition(new Slide().setDuration(300));

            getSupportFragmentManager().findFragmentByTag(TransferFragment.class.toString())
                    .setExitTransition(new Slide().setDuration(300));
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.transfer_content_container, fragment, SelectStoreroomFragment.class.toString())
                .addToBackStack(SelectStoreroomFragment.class.toString())
                .commit();
    }

    @Override
    public void openBinSelectionForCurrent(String site, String storeroom) {

    }

    @Override
    public void openItemConditionSelection(String itemnum) {

    }

    @Override
    public void openAssetSelectionForCurrent() {
        // The asset picker reads getInitialAssetNums and getAssociatedBalanceId from pendingItem,
        // so pendingItem must be set before this is called.
        SelectAssetsFragment f = new SelectAssetsFragment();
        f.setEnterTransition(new Fade().setDuration(100));
        f.setExitTransition(new Fade().setDuration(100));
        getSupportFragmentManager().beginTransaction()
                .add(R.id.transfer_content_container, f, SelectAssetsFragment.class.toString())
                .addToBackStack(SelectAssetsFragment.class.toString())
                .commit();
    }

    @Override
    public void openDetailsForItem(ConfirmedItemContainer.ConfirmedItem item, ImageView itemImage, TextView text) {
        // Editing an existing confirmed item reuses that object as the pending item, so changes
        // apply to it directly and onDetailsComplete finds it already in the container.
        pendingItem = item;

        ItemDetailTransition.transitionTo(getSupportFragmentManager()
                        .findFragmentByTag(TransferFragment.class.toString()),
                R.id.transfer_content_container,
                itemImage, text, container.getItems().indexOf(item),
                new ItemDetailsQuantityDestinationFragment(), null);
    }

    @Override
    public String getDeletionString() {
        return getString(R.string.removing_item_from_transfer);
    }

    @Override
    public void onBalanceSelected(Balance balance, ImageView itemImage, TextView text, int index) {
        setPendingItem(balance);

        ItemDetailTransition.transitionTo(getSupportFragmentManager()
                        .findFragmentByTag(SelectBalanceFragment.class.toString()),
                R.id.transfer_content_container,
                itemImage, text, index,
                new ItemDetailsQuantityDestinationFragment(), null);
    }

    @Override
    public void onBalanceSelected(Balance balance) {
        setPendingItem(balance);

        Fragment f = new ItemDetailsQuantityDestinationFragment();

        f.setEnterTransition(new Fade().setDuration(100));
        f.setExitTransition(new Fade().setDuration(100));

        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        if (searchFragment != null) {
            SearchAnimation.closeSearchStyle((AppCompatActivity) searchFragment.getActivity(),
                    searchFragment instanceof ItemDetailTransition.SearchableFragment
                            ? ((ItemDetailTransition.SearchableFragment) searchFragment).getSearchView() : null);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.transfer_content_container, f, ItemDetailsQuantityDestinationFragment.class.toString())
                .addToBackStack(ItemDetailsQuantityDestinationFragment.class.toString())
                .commit();

    }

    private void setPendingItem(Balance balance) {
        // Copies balance, item and inventory data into a new confirmed item. A null image id
        // becomes -1 and null commodity values become empty strings.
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
        // Quantity starts at 0 and the asset list empty, so tryComplete rejects a non-rotating
        // item until the user enters a quantity.
        pendingItem.qty = 0d;
        pendingItem.assets = new ArrayList<>();
    }

    @Override
    public ConfirmedItemContainer.ConfirmedItem getCurrentConfirmedItem() {
        return pendingItem;
    }

    private void updateSubtitle() {
        // The subtitle is set only when both the default site and the default storeroom are
        // non-empty; completeTransfer uses the same two values as the source.
        String defaultSite = SharedPreferenceGetter.getUserPreferences(this).getString("default_site", "");
        String defaultStoreroom = SharedPreferenceGetter.getUserPreferences(this).getString("default_storeroom", "");
        if (!defaultSite.isEmpty() && !defaultStoreroom.isEmpty()) {
            String subtitle = getString(R.string.storeroom_site_label, defaultSite, defaultStoreroom);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(subtitle);
            }
        }
    }

    protected void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            return;
        }

        // Restores confirmed items and any pending item, then posts a general data event so
        // subscribers refresh from the restored state.
        container.load(savedInstanceState);

        if (savedInstanceState.containsKey(PENDING_ITEM)) {
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);
        }

        EventBus.getDefault().post(new DataModelEvent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        container.save(outState);

        // Nothing is written when no item is being edited, which is why restoreState checks for
        // the key.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM, pendingItem);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * True when at least one item is confirmed; onBackPressed offers to save only in that case.
     */
    public boolean canComplete() {

        return container.count() != 0;

    }

    /**
     * Returns null for an empty container, so no "SavedState" bundle is produced for an empty
     * transfer.
     */
    public Bundle getItemsState() {

        if (container.count() != 0) {
            return container.getState();
        } else {
            return null;
        }

    }

    public void tryComplete() {

        // Reset on each attempt so flags from a cancelled earlier attempt do not carry over.
        overIssuing = 0;
        if (container.count() == 0) {
            Toast.makeText(this, R.string.no_items_to_transfer, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Tried to Transfer - no items");
            return;
        }

        ApplicationConfiguration appConfig = ((IIMApplication) getApplication()).getApplicationConfig();

        HashMap<Long, Double> allQuantities = new HashMap<>();
        HashMap<Long, Double> availableBalances = new HashMap<>();

        for (ConfirmedItemContainer.ConfirmedItem item : container.getItems()) {

            // Rotating items are exempt because they move by asset rather than quantity; any other
            // item with quantity 0 or less stops the whole attempt.
            if (item.qty <= 0 && !item.rotating) {
                Toast.makeText(this, R.string.transfer_zero_quantity_error, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Transfer - zero qty item");
                return;
            }

            if (TextUtils.isEmpty(item.toStoreroom)) {
                Toast.makeText(this, R.string.transfer_no_destination_error, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Transfer - no planned storeroom");
                return;
            }

            // A line above its current balance is a hard stop when negative balances are not
            // allowed, and otherwise only sets the warning bit. The check is per line, against
            // each item's own curBal.
            if (!appConfig.allowNegativeBalance() && item.qty > item.curBal) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.negative_balance)
                        .setMessage(TextUtils.isEmpty(item.fromBin) ? getString(R.string.negative_balance_message)
                                : getString(R.string.negative_bin_balance_message, item.fromBin))
                        .setPositiveButton(R.string.ok, (dialog, i) -> dialog.dismiss())
                        .show();

                return;
            } else if (item.qty > item.curBal) {
                overIssuing |= 0b0001;
            }

            // The first available balance seen for an inventory is kept, while quantities of all
            // lines sharing that inventory are summed. For example, lines of 3 and 4 against
            // available 5 total 7 and trip the check below, though neither line does alone.
            if (!availableBalances.containsKey(item.inventoryIdLocal)) {
                availableBalances.put(item.inventoryIdLocal, item.availableBalance);
            }

            if (!allQuantities.containsKey(item.inventoryIdLocal)) {
                allQuantities.put(item.inventoryIdLocal, item.qty);
            } else {
                allQuantities.put(item.inventoryIdLocal, (double) item.qty + allQuantities.get(item.inventoryIdLocal));
            }
        }

        for (Long inventoryid : availableBalances.keySet()) {
            // Compares each inventory's summed quantity with its available balance; this is
            // blocking unless negative available is allowed.
            if (allQuantities.get(inventoryid) > availableBalances.get(inventoryid)) {

                if (!appConfig.allowNegativeAvailable()) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.negative_available_title)
                            .setMessage(R.string.negative_available_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();

                    return;
                } else {
                    overIssuing |= 0b10000;
                }

            }
        }

        // With warnings pending, one dialog appears per set bit. Each OK clears its bit; for
        // example 0b10001 becomes 0b10000 after the first OK and 0 after the second, which starts
        // the transfer. Cancel leaves the bit set, so nothing is sent.
        if (overIssuing > 0) {

            if ((overIssuing & 0b00001) == 0b00001) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.transferring_more_current_balance)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overIssuing = overIssuing & ~0b00001;

                                if (overIssuing == 0) {
                                    completeTransfer();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            if ((overIssuing & 0b10000) == 0b10000) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.transferring_more_available_balance)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overIssuing = overIssuing & ~0b10000;

                                if (overIssuing == 0) {
                                    completeTransfer();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            completeTransfer();
        }
    }

    private void completeTransfer() {

        TransferCommand command = new TransferCommand();

        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this);
        // The source storeroom and site come from user preferences, not from the items, so every
        // line moves stock out of the default storeroom.
        command.fromStoreroom = prefs.getString("default_storeroom", "");
        command.fromSiteid = prefs.getString("default_site", "");

        command.transactionDate = new Date();

        for (ConfirmedItemContainer.ConfirmedItem item : container.getItems()) {

            // A rotating item yields one line per selected asset and sets no quantity on it; any
            // other item yields a single line with its quantity.
            if (item.rotating) {

                for (ConfirmedItemContainer.ConfirmedAsset asset : item.assets) {

                    InventoryUsageLine line = new InventoryUsageLine();
                    line.itemnum = item.itemNum;
                    line.toSiteid = item.toSite;
                    line.fromBinNum = item.fromBin;
                    line.fromStoreroom = item.fromStoreroom;
                    // A lot number is sent only when the item's lot type is exactly "LOT";
                    // otherwise it is null.
                    line.lotNum = "LOT".equals(item.lotType) ? item.lotNum : null;
                    line.toBinNum = item.toBin;
                    line.toStoreroom = item.toStoreroom;
                    line.conditioncode = item.conditionCode;
                    line.rotatingassetnum = asset.getAssetNumber();
                    command.lines.add(line);

                }

            } else {

                InventoryUsageLine line = new InventoryUsageLine();
                line.itemnum = item.itemNum;
                line.toSiteid = item.toSite;
                line.fromBinNum = item.fromBin;
                line.fromStoreroom = item.fromStoreroom;
                line.lotNum = "LOT".equals(item.lotType) ? item.lotNum : null;
                line.toBinNum = item.toBin;
                line.toStoreroom = item.toStoreroom;
                line.conditioncode = item.conditionCode;
                line.qty = item.qty;
                command.lines.add(line);

            }

        }

        // The command runs through CommandExecTask, which carries the success and failure
        // messages. The activity finishes right after starting it without waiting for the outcome.
        CommandExecTask task = new CommandExecTask(this, command);
        task.setSuccessUserMessage(R.string.transfer_complete);
        task.setFailureLogMessage("Could not complete Transfer");
        task.setFailureUserMessage(R.string.could_not_complete_transfer);
        task.execute();

        finish();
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
    public void receiveAssetNums(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assetNums) {
        // An empty selection keeps the previous assets. In either case the picker is popped, and
        // the details fragment refreshes only when assets changed.
        if (assetNums.size() > 0) {
            pendingItem.assets = assetNums;
            ((ItemDetailsQuantityDestinationFragment)getSupportFragmentManager().findFragmentByTag(ItemDetailsQuantityDestinationFragment.class.toString())).updateView();
        }
        getSupportFragmentManager().popBackStack();
    }
}
