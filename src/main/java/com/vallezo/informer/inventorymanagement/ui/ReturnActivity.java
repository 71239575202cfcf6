/*
 * Runs a return of materials already issued to a work order. The user picks a work order, chooses
 * issued materials, edits quantities in a details view and then submits. The chosen items live in
 * a ConfirmedItemContainer, alongside the work order number and site and the item whose details
 * are open; onSaveInstanceState and restoreState carry all of these across recreation. The
 * activity implements its fragments' callback interfaces and posts DataModelEvent on the EventBus
 * so that listeners refresh after changes. tryComplete checks the items, and completeReturn then
 * turns them into usage lines of a ReturnCommand, runs it with a CommandExecTask and closes the
 * activity.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.ReturnCommand;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ReturnActivity extends AppCompatActivity implements SelectWorkOrderFragment.WorkOrderSelector,
        SelectBinFragment.BinReceiver, SelectActualMaterialFragment.ActualMaterialsReceiver, ConfirmedItemContainer.ConfirmedItemHolder, ItemDetailsQuantityFragment.ConfirmedItemProvider, ItemDetailsBaseFragment.DetailsListener, ConfirmedItemFragment.ConfirmedItemsListener, ReturnFragment.ReturnInterface, ItemDetailsQuantityDestinationFragment.DestinationDetailsProvider {

    /**
     * Bundle key for the item being edited, written only when pendingItem is non-null.
     */
    private static final String PENDING_ITEM = "PendingItem";

    /**
     * Null until a work order is chosen or restored; tryComplete refuses to submit while this is
     * null or empty.
     */
    String wo_num;
    String wo_site;

    /**
     * Item whose details are open, set in openDetailsForItem and cleared in receiveBin;
     * getItemRecordIdSynchronous and getCurrentConfirmedItem read it, so the first needs it to be
     * set.
     */
    ConfirmedItemContainer.ConfirmedItem pendingItem;

    ConfirmedItemContainer container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container must exist before restoreState, because restoreState loads saved items
        // into it.
        container = new ConfirmedItemContainer(this); //hold reference
        restoreState(savedInstanceState); //restore our state from bundle

        setContentView(R.layout.activity_return);
        Toolbar t = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(t);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager brings back the ReturnFragment itself, so it is
        // added only when none with this tag exists, which avoids a duplicate.
        if(getSupportFragmentManager().findFragmentByTag(ReturnFragment.class.toString()) == null){
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.return_content_container, new ReturnFragment(), ReturnFragment.class.toString())
                    .commit();
        }

        updateSubtitle();
    }

    @Override
    public void onBackPressed() {

        // Back with an empty back stack leaves the activity, and the user is asked to confirm only
        // when items would be discarded; otherwise back just pops the top fragment.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0){

            if(canComplete()){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.discard_return_title)
                        .setMessage(R.string.discard_transaction_warning)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            setResult(RESULT_CANCELED);
                            finish();
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            dialog.dismiss();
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
    public void updateWorkOrder(String site, String wonum) {
        wo_site = site;
        wo_num = wonum;
        // Items are cleared because they were picked from the previous work order's materials.
        container.clear();

        //clear the stack
        getSupportFragmentManager().popBackStack();

        // If a view has focus, hide any pending keyboard
        View view = this.getCurrentFocus();
        // getCurrentFocus is null when no view has focus, so the keyboard is hidden only when
        // there is one.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Tells listeners the model changed, since the work order and item list were reset.
        EventBus.getDefault().post(new DataModelEvent());
    }


    @Override
    public void onDetailsComplete() {
        // popBackStack is queued, not immediate, so the count stays fixed during the loop and one
        // pop is queued per entry; with two entries both are popped, which returns to the
        // ReturnFragment.
        for(int i = 0; i< getSupportFragmentManager().getBackStackEntryCount(); ++i){
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public long getItemRecordIdSynchronous() {
        // Throws if no details view is open, because pendingItem is then null.
        return pendingItem.itemId;
    }

    @Override
    public void openBinSelection(String site, String storeroom) {
        SelectBinFragment usingFragment = new SelectBinFragment();
        Bundle args = new Bundle();
        args.putString("Site", site);
        args.putString("Storeroom", storeroom);
        // The bin list is opened in pick mode so that choosing a bin comes back through
        // receiveBin.
        args.putBoolean("CanPick", true);
        usingFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.return_content_container, usingFragment, SelectBinFragment.class.toString())
                .addToBackStack(SelectBinFragment.class.toString())
                .commit();
    }

    @Override
    public void receiveBin(StoreroomBinInfo bin) {
        // Closes the bin list, stores the bin as the pending item's destination, refreshes, then
        // drops the pending item; a second call before another openDetailsForItem would find
        // pendingItem null.
        getSupportFragmentManager().popBackStack();
        pendingItem.toBin = bin.binNum;
        refreshFragmentLayout(pendingItem);
        pendingItem = null;
    }

    private void updateSubtitle(){

        // Both preferences default to an empty string, and the subtitle is left unchanged unless
        // both are set.
        String storeroom = SharedPreferenceGetter.getUserPreferences(this).getString("default_storeroom", "");
        String site = SharedPreferenceGetter.getUserPreferences(this).getString("default_site", "");

        if(site.isEmpty() || storeroom.isEmpty()) return;

        String subtitle = getString(R.string.storeroom_site_label, site, storeroom);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public void selectActualMaterials(List<ActualMaterial> items) {
        // Each selected material becomes one confirmed item, and materials already in the
        // container are skipped by id.
        for(ActualMaterial material : items){

            //Do not add the same one twice
            if(container.containsIssuedItem(material.getId())) continue;

            // issuedQty is what can still be returned, for example 10 issued minus 3 already
            // returned gives 7. A missing image id becomes -1 and a missing commodity becomes an
            // empty string. From and to bin both start at the material's own bin.
            ConfirmedItemContainer.ConfirmedItem item = new ConfirmedItemContainer.ConfirmedItem()
                    .matUseTransIdLocal(material.getId())
                    .itemId(material.item.getItemId())
                    .imgLibId(material.item.imglibid == null ? -1L : material.item.imglibid)
                    .inventoryIdLocal(material.inventory.getId())
                    .itemNum(material.itemNum)
                    .description(material.description)
                    .commodity(material.item.commodity != null ? material.item.commodity : "")
                    .commodityGroup(material.item.commodityGroup != null ? material.item.commodityGroup : "")
                    .fromBin(material.binNum)
                    .toBin(material.binNum)
                    .lotType(material.item.lotType)
                    .lotNum(material.lotNum)
                    .conditionEnabled(material.item.conditionEnabled)
                    .conditionCode(material.conditionCode)
                    .issuedQty(material.quantity - material.qtyReturned)
                    .unit(material.inventory.issueUnit);

            // A material with an asset number is treated as rotating and carries exactly one
            // asset.
            if(material.assetNum != null){
                // A mutable list is used so the item's asset list can change later.
                item.assets(new ArrayList<>(Arrays.asList(new ConfirmedItemContainer.ConfirmedAsset(material.assetNum, material.asset == null ? null : material.asset.serialNum))))
                        .rotating(true);
            } else {
                item.rotating(false);
            }

            container.addItem(item);
        }


        // Same queued pops as in onDetailsComplete, which closes the material picker and any
        // fragments above it.
        for(int i = 0; i< getSupportFragmentManager().getBackStackEntryCount(); ++i){
            getSupportFragmentManager().popBackStack();
        }
    }

    //Hook to deal with saving the state before the activity is destroyed
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the items first, then the optional pending item and the work order.
        container.save(outState);
        if(pendingItem != null) outState.putParcelable(PENDING_ITEM, pendingItem);

        // Only non-empty values are saved, and restoreState needs both keys, so if either is
        // missing both fields stay null after restore.
        if (wo_num != null && !wo_num.isEmpty()) outState.putString("Wonum", wo_num);
        if(wo_site != null && !wo_site.isEmpty()) outState.putString("Site", wo_site);

        //Update this just in case
        EventBus.getDefault().post(new DataModelEvent());

        super.onSaveInstanceState(outState);
    }

    //Handle restoring the state 
    protected void restoreState(Bundle savedInstanceState) {

        // Null on first launch, in which case the fields keep their defaults.
        if (savedInstanceState == null) return;

        container.load(savedInstanceState);

        if(savedInstanceState.containsKey(PENDING_ITEM)) pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);

        if (savedInstanceState.containsKey("Wonum") &&
                savedInstanceState.containsKey("Site")) {
            wo_site = savedInstanceState.getString("Site");
            wo_num = savedInstanceState.getString("Wonum");
        }

        //Set the model on the event bus as it has changed
        EventBus.getDefault().post(new DataModelEvent());
    }

    @Override
    public ConfirmedItemContainer getConfirmedItemsContainer() {
        return container;
    }

    @Override
    public void refreshLayoutRemovedItem(ConfirmedItemContainer.ConfirmedItem item) {
        // All three refresh callbacks post the same event tagged with the ConfirmedItem class
        // name, whatever item they are given.
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshFragmentLayout(ConfirmedItemContainer.ConfirmedItem item) {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshFragmentLayout() {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
    }

    @Override
    public void openDetailsForItem(ConfirmedItemContainer.ConfirmedItem item, ImageView sharedView, TextView label) {
        // pendingItem is set before the transition so the details fragment can read it through
        // getCurrentConfirmedItem. The item's position in the container list is passed to the
        // transition.
        pendingItem = item;
        ItemDetailTransition.transitionTo(getSupportFragmentManager().findFragmentByTag(ReturnFragment.class.toString()),
                getContentContainerResource(),
                sharedView, label,
                container.getItems().indexOf(item),
                new ItemDetailsQuantityDestinationFragment(), null);
    }

    @Override
    public String getDeletionString() {
        return getString(R.string.removing_item_from_return);
    }

    public boolean canComplete(){
        // True as soon as one item is in the container; onBackPressed uses it to decide whether to
        // warn before discarding.
        return container.count() !=0;
    }

    public void tryComplete() {

        // Checks run in order: work order, at least one item, then each item. The first failure
        // shows a message and stops without submitting.
        if(wo_num == null || wo_num.isEmpty()) {
            Toast.makeText(this, R.string.no_work_order, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Tried to Return - no work order");
            return; //this will not work w/o a work order to bind the Return to
        }
        //verify
        if(container.count() == 0){
            Toast.makeText(this, R.string.no_items_to_return, Toast.LENGTH_LONG).show();
            Constants.INFORMER_APP_LOGGER.warn("Tried to Return - no items");
            return;
        }
        for(ConfirmedItemContainer.ConfirmedItem item : container.getItems()){
            // Rotating items skip the quantity check because completeReturn sends one line of
            // quantity 1 per asset instead of using qty.
            if(item.qty <= 0.0d && !item.rotating){
                Toast.makeText(this, R.string.return_zero_quantity, Toast.LENGTH_LONG).show();
                Constants.INFORMER_APP_LOGGER.warn("Tried to Return - zero qty item");
                return;
            }
            // An item cannot return more than is still issued: with issuedQty 7, a qty of 8 shows
            // this dialog and nothing is sent.
            if(item.qty > item.issuedQty){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.quantity_too_great)
                        .setMessage(getString(R.string.returning_too_many, item.itemNum))
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
                return;
            }
        }
        completeReturn();
    }

    private void completeReturn() {

        ReturnCommand command = new ReturnCommand();
        command.wonum = wo_num;
        command.wositeid = wo_site;

        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this);
        // Storeroom and site come from preferences and are empty strings when unset.
        command.storeroom = prefs.getString("default_storeroom", "");
        command.siteid = prefs.getString("default_site", "");
        command.transactionDate = new Date();

        for(ConfirmedItemContainer.ConfirmedItem item : container.getItems()){
            // A rotating item with two assets yields two lines, each with quantity 1 and its own
            // asset number. The other fields are copied from the item.
            if(item.rotating){
                for(ConfirmedItemContainer.ConfirmedAsset asset : item.assets){
                    InventoryUsageLine line = new InventoryUsageLine();
                    line.binnum = item.fromBin;
                    line.itemnum = item.itemNum;
                    line.conditioncode = item.conditionCode;
                    line.matUseTransIdLocal = item.matUseTransIdLocal;
                    line.inventoryIdLocal = item.inventoryIdLocal;
                    line.toBinNum = item.toBin;
                    line.lotNum = item.lotNum;
                    line.qty = 1.0d;
                    line.rotatingassetnum = asset.getAssetNumber();
                    command.lines.add(line);
                }
            } else {
                // A non-rotating item yields a single line carrying the entered quantity.
                InventoryUsageLine line = new InventoryUsageLine();
                line.binnum = item.fromBin;
                line.itemnum = item.itemNum;
                line.conditioncode = item.conditionCode;
                line.matUseTransIdLocal = item.matUseTransIdLocal;
                line.inventoryIdLocal = item.inventoryIdLocal;
                line.toBinNum = item.toBin;
                line.lotNum = item.lotNum;
                line.qty = item.qty;
                command.lines.add(line);
            }
        }

        // The task reports success or failure to the user through these messages, since the
        // activity does not wait for the result.
        new CommandExecTask(this, command)
                .setSuccessUserMessage(R.string.return_complete)
                .setFailureLogMessage(getString(R.string.could_not_complete_return))
                .setFailureUserMessage(R.string.could_not_complete_return)
                .execute();

        //Kick out of the activity now - we will either succeed or we won't regardless.
        finish();
    }

    @Override
    public String getWoNum() {
        return wo_num;
    }

    @Override
    public String getWoSite() {
        return wo_site;
    }

    /**
     * Replaces the return screen with the material picker and adds it to the back stack, so back
     * or a completed selection brings the return screen back.
     */
    @Override
    public void addReturnItems() {
        SelectActualMaterialFragment usingFragment = new SelectActualMaterialFragment();
        Bundle args = new Bundle();
        args.putString("Wonum", wo_num);
        args.putString("Site", wo_site);
        usingFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.return_content_container, usingFragment, SelectActualMaterialFragment.class.toString())
                .addToBackStack(SelectActualMaterialFragment.class.toString())
                .commit();
    }

    @Override
    public int getContentContainerResource() {
        return R.id.return_content_container;
    }

    /**
     * These selection callbacks do nothing during a return; the destination bin is chosen only
     * through openBinSelection.
     */
    @Override
    public void openStoreroomSelection(String site) {
        //NOOP
    }

    @Override
    public void openItemConditionSelection(String item) {
        //NOOP
    }

    @Override
    public void openAssetSelectionForCurrent() {
        //NOOP
    }

    @Override
    public void openBinSelectionForCurrent(String site, String storeroom) {
        //NOOP
    }

    /**
     * The flags below set up the details fragment for returns: balance, from-bin and a read-only
     * asset selection are shown, while destination, charge, condition and lot sections are hidden.
     */
    @Override
    public boolean isDataReady() {
        return true;
    }

    @Override
    public boolean showBalanceDetails() {
        return true;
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
    public boolean showToStoreroom() {
        return false;
    }

    @Override
    public boolean showChargeTo() {
        return false;
    }

    @Override
    public boolean showToCondition() {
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
    public boolean showAssetSelectionLayout() {
        return true;
    }

    @Override
    public boolean readOnlyAssetSelection() {
        return true;
    }

    @Override
    public ConfirmedItemContainer.ConfirmedItem getCurrentConfirmedItem() {
        // Null unless a details view was opened and no bin has been received since.
        return pendingItem;
    }
}
