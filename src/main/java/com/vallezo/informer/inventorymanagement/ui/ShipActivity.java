/*
 * Runs a two-mode shipment screen: sending stock out of storeroom balances, or receiving the lines
 * of a chosen shipment. A root ShipFragment picks the mode by its page index, where page 0 means
 * sending. Selection fragments report back through the listener methods. The activity builds or
 * reuses a pending ConfirmedItem, lets the detail fragments edit it, then files it into the send
 * or receive container. Every change is broadcast as a DataModelEvent on the default EventBus so
 * fragments redraw. On completion the matching container becomes a ShipCommand or
 * ShipmentReceiveCommand run by a CommandExecTask.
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
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.ShipCommand;
import com.vallezo.informer.inventorymanagement.commands.ShipmentReceiveCommand;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.ui.ConfirmedItemContainer.ConfirmedAsset;
import com.vallezo.informer.inventorymanagement.ui.ConfirmedItemContainer.ConfirmedItem;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShipActivity extends AppCompatActivity
        implements SelectShipmentFragment.ShipmentSelector, ItemDetailsBaseFragment.DetailsListener,
        ItemDetailsQuantityDestinationFragment.DestinationDetailsProvider, SelectStoreroomFragment.StoreroomReceiver, SelectBinFragment.BinReceiver,
        SelectShipmentLineFragment.ShipmentLineReceiver, SelectBalanceFragment.BalanceReceiver, ConfirmedItemContainer.ConfirmedItemHolder, ConfirmedItemFragment.ConfirmedItemsListener, ShipReceiveFragment.ShipmentReceiptInterface, ShipSendFragment.ShipmentSendingInterface, ItemDetailsQuantityFragment.ConfirmedItemProvider, SelectAssetsFragment.AssetsSelectionProvider {

    /**
     * Items picked from balances for sending; containsItem and findItemForBalanceId look them up
     * by balance id.
     */
    ConfirmedItemContainer sendContainer;
    /**
     * Items built from shipment lines for receiving; they are keyed by the shipment line number
     * stored in poLineNum.
     */
    ConfirmedItemContainer receiveContainer;

    /**
     * Item currently open in the detail screens, or null when none is. receiveStoreroom relies on
     * null to tell a default-storeroom pick from a destination pick. Many callbacks below read it
     * without a null check, so they may only run while a detail flow is open.
     */
    ConfirmedItem pendingItem;

    private static final String PENDING_ITEM = "PendingItem";
    /**
     * Identity of the shipment being received. It is set by updateShipment and by restoreState,
     * and read by completeReceive.
     */
    private String ship_num;
    private String ship_site;
    private String org_id;
    private Long ship_id;
    /**
     * Free-text shipping fields set through setCarrier and setPackingSlip and copied into the
     * ShipCommand.
     */
    private String carrier;
    private String packing;
    /**
     * Destination defaults chosen in the storeroom picker and copied into each new pending item as
     * toSite and toStoreroom. These are distinct from the preference values read in updateSubtitle
     * and completeShip.
     */
    private String defaultSite;
    private String defaultStoreroom;

    /**
     * Bundle keys for onSaveInstanceState and restoreState.
     */
    private final String BUNDLE_SHIP_NUM = "ShipNum";
    private final String BUNDLE_SHIP_SITE = "ShipSite";
    private final String BUNDLE_SHIP_ID = "ShipId";
    private final String BUNDLE_ORG_ID = "OrgId";
    private final String BUNDLE_CARRIER = "Carrier";
    private final String BUNDLE_PACKING = "Packing";
    private final String BUNDLE_DEF_SITE = "defaultSite";
    private final String BUNDLE_DEF_STOREROOM = "defaultStoreroom";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both containers must exist before restoreState, because restoreState loads saved items
        // straight into them.
        sendContainer = new ConfirmedItemContainer(this);
        receiveContainer = new ConfirmedItemContainer(this);
        restoreState(savedInstanceState);
        setContentView(R.layout.activity_ship);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager has already restored the tagged ShipFragment, so
        // the tag check stops a second copy from being stacked in the container.
        if (getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString()) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.ship_content_container, new ShipFragment(), ShipFragment.class.toString()).commit();

        updateSubtitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checkmark, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The confirm action is passed to the root ShipFragment. Because the lookup is by tag,
            // the fragment must have been added in onCreate.
            case R.id.action_confirm:
                ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
                shipFragment.tryComplete();
                return  true;
            // The toolbar Up arrow follows the same path as the hardware back button, including
            // the discard prompt.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onBackPressed() {
        // At the root level, any unsent or unreceived items trigger a yes/no prompt before the
        // activity ends with RESULT_CANCELED. With both containers empty it ends at once. With
        // back stack entries, back only pops the top selection or detail fragment.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            if(sendContainer.count() != 0 || receiveContainer.count() != 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cancel_operation)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else{
                setResult(RESULT_CANCELED);
                finish();
            }

        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment balanceSelector = getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        // This replaces the default dispatch, so every attached fragment receives every result and
        // must check the request code itself. Masking keeps the low 16 bits, which hold the
        // request code a fragment passed; for example 0x20007 becomes 7.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments==null)
            return;
        for(Fragment fragment: fragments)
            fragment.onActivityResult(requestCode&0xFFFF, resultCode, data);
    }

    /**
     * Sending mode is page 0 of the ShipFragment, and every other page counts as receiving. This
     * assumes the tagged ShipFragment is present.
     */
    private boolean isSending(){
        return((ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString())).getPage()==0;
    }

    /**
     * The pending item is added only when the active container lacks its key: balanceId when
     * sending, poLineNum when receiving. An item opened from a container is that same object, so
     * its edits are already in place and it is not added twice.
     */
    @Override
    public void onDetailsComplete() {
        if(isSending()){
            if(!sendContainer.containsItem(pendingItem.balanceId))
                    sendContainer.addItem(pendingItem);
        }else
            if(!receiveContainer.containsItem(pendingItem.poLineNum))
                    receiveContainer.addItem(pendingItem);
        // popBackStack is asynchronous, so the entry count stays fixed during the loop. One pop is
        // queued per entry; with two entries, two pops return the screen to the root ShipFragment.
        pendingItem = null;
        for(int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
            getSupportFragmentManager().popBackStack();
    }


    /**
     * Requires an open pending item. It returns the item record id of that item.
     */
    @Override
    public long getItemRecordIdSynchronous() {
        return pendingItem.itemId;
    }

    @Override
    public void updateShipmentData(String siteid, String shipnum, String orgid, long shipId) {
        updateShipment(siteid,shipnum,orgid,shipId);
    }

    /**
     * Pops the shipment selector and stores the new shipment's identity. Receive items from an
     * earlier shipment are cleared, because their line numbers only make sense within the shipment
     * they came from.
     */
    @Override
    public void updateShipment(String siteid, String shipnum, String orgid, long shipId){
        this.getSupportFragmentManager().popBackStack();
        ship_id = shipId;
        ship_num = shipnum;
        ship_site = siteid;
        org_id = orgid;
        receiveContainer.clear();
        EventBus.getDefault().post(new DataModelEvent());

    }

    /**
     * Pops the line selector, then adds one receive item for each line not already held. A null
     * image id becomes -1 and a null commodity becomes "". The quantity starts at the outstanding
     * amount: shipped 10 and received 4 gives qty 6, while toReceiveQty keeps the shipped 10.
     */
    @Override
    public void onShipmentLinesSelected(List<ShipmentLine> shipmentLines) {
        this.getSupportFragmentManager().popBackStack();
        for(ShipmentLine line: shipmentLines){
            if(!receiveContainer.containsItem(line.shipmentLineNum)) {
                ConfirmedItem pendingItem = new ConfirmedItem()
                        .itemId(line.item.getRecordId())
                        .itemNum(line.itemNum)
                        .imgLibId(line.item.imglibid==null?-1:line.item.imglibid)
                        .poLineNum(line.shipmentLineNum)
                        .description(line.itemDescription)
                        .commodity(line.item.commodity==null?"":line.item.commodity)
                        .commodityGroup(line.item.commodityGroup==null?"":line.item.commodityGroup)
                        .unit(line.item.issueUnit)
                        .conditionEnabled(line.item.conditionEnabled)
                        .conditionCode(line.toConditionCode)
                        .lotType(line.item.lotType)
                        .lotNum(line.toLot)
                        .qty(line.shippedQty-line.receivedQty)
                        .receivedQty(line.receivedQty)
                        .toReceiveQty(line.shippedQty);
                receiveContainer.addItem(pendingItem);
            }
        }
        // The tagged event tells listeners that confirmed items changed, rather than the whole
        // data model.
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
    }

    /**
     * The bin picker is added on top of the current screen with a back stack entry, so receiveBin
     * can pop it and return to the detail screen underneath. The Fade transitions are set only
     * from Lollipop on, because framework transitions start at API 21.
     */
    @Override
    public void openBinSelection(String site, String storeroom) {
        SelectBinFragment binFragment = new SelectBinFragment();
        Bundle args = new Bundle();
        args.putString("Site", site);
        args.putString("Storeroom", storeroom);
        args.putBoolean("CanPick", true);
        binFragment.setArguments(args);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binFragment.setEnterTransition(new Fade().setDuration(300));
            binFragment.setExitTransition(new Fade().setDuration(300));
            getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString()).setExitTransition(new Fade().setDuration(300));
        }
        getSupportFragmentManager().beginTransaction().add(R.id.ship_content_container, binFragment, SelectBinFragment.class.toString()).addToBackStack(SelectBinFragment.class.toString()).commit();
    }

    @Override
    public void openBinSelectionForCurrent(String site, String storeroom) {

    }

    @Override
    public void openStoreroomSelection(String site) {
        SelectStoreroomFragment storeroomFragment = new SelectStoreroomFragment();
        Bundle args = new Bundle();
        // The picker is limited both to the item's site and to the current default destination
        // site.
        args.putString("RestrictToItemSite", site);
        args.putString("RestrictToSite", defaultSite);
        storeroomFragment.setArguments(args);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            storeroomFragment.setEnterTransition(new Fade().setDuration(300));
            storeroomFragment.setExitTransition(new Fade().setDuration(300));
            getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString()).setExitTransition(new Fade().setDuration(300));
        }
        getSupportFragmentManager().beginTransaction().add(R.id.ship_content_container, storeroomFragment, SelectStoreroomFragment.class.toString()).addToBackStack(SelectStoreroomFragment.class.toString()).commit();

    }

    @Override
    public void openItemConditionSelection(String site) {

    }

    /**
     * Assets can be chosen only while sending; when receiving, the asset list is shown read-only.
     */
    @Override
    public boolean showAssetSelectionLayout() {
        return isSending();
    }

    @Override
    public boolean readOnlyAssetSelection() {
        return !isSending();
    }

    /**
     * Closes the picker first. With no pending item, the pick sets the destination defaults;
     * changing the site clears every send item, so all send items keep one destination site, which
     * completeShip takes from the first item. With a pending item, only that item's destination
     * changes.
     */
    @Override
    public void receiveStoreroom(String itemsite, String label, String storeroom) {
        this.getSupportFragmentManager().popBackStack();
        if(pendingItem==null){
            if(!itemsite.equals(defaultSite))
                sendContainer.clear();
            defaultSite = itemsite;
            defaultStoreroom = storeroom;
            EventBus.getDefault().post(new DataModelEvent());
        }else {
            pendingItem.toStoreroom = storeroom;
            pendingItem.toSite = itemsite;
            EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
        }
    }

    /**
     * Requires an open pending item, because the chosen bin becomes its destination bin.
     */
    @Override
    public void receiveBin(StoreroomBinInfo bin) {
        this.getSupportFragmentManager().popBackStack();
        pendingItem.toBin = bin.binNum;
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
    }

    @Override
    public ArrayList<ConfirmedItemContainer.ConfirmedAsset> getInitialAssetNums() {
        return pendingItem.assets;
    }

    @Override
    public long getAssociatedBalanceId() {
        return pendingItem.balanceId;
    }

    /**
     * An empty selection leaves the pending item's assets untouched. A non-empty one replaces them
     * and redraws the detail fragment, found by tag. The picker is popped in both cases.
     */
    @Override
    public void receiveAssetNums(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assets) {
        if(assets.size()>0) {
            pendingItem.assets = assets;
            ((ItemDetailsQuantityDestinationFragment)getSupportFragmentManager().findFragmentByTag(ItemDetailsQuantityDestinationFragment.class.toString())).updateView();
        }
        getSupportFragmentManager().popBackStack();
    }

    /**
     * These locals shadow the destination-default fields and hold the user's preference defaults.
     * The subtitle is set only when both the site and the storeroom are non-empty.
     */
    private void updateSubtitle() {
        String defaultSite = SharedPreferenceGetter.getUserPreferences(this).getString("default_site", "");
        String defaultStoreroom = SharedPreferenceGetter.getUserPreferences(this).getString("default_storeroom", "");
        if (!defaultSite.isEmpty() && !defaultStoreroom.isEmpty()) {
            String label = getString(R.string.storeroom_site_label, defaultSite, defaultStoreroom);
            if(getSupportActionBar()!=null)
            getSupportActionBar().setSubtitle(label);
        }
    }

    @Override
    public ConfirmedItem getCurrentConfirmedItem() {
        return pendingItem;
    }

    /**
     * The asset picker is stacked on the detail screen with a short fade. Unlike the other
     * pickers, this call is not gated on the API level.
     */
    @Override
    public void openAssetSelectionForCurrent() {
        SelectAssetsFragment selectAssetsFragment = new SelectAssetsFragment();
        selectAssetsFragment.setEnterTransition(new Fade().setDuration(100));
        selectAssetsFragment.setExitTransition(new Fade().setDuration(100));
        getSupportFragmentManager().beginTransaction().add(R.id.ship_content_container, selectAssetsFragment, SelectAssetsFragment.class.toString()).addToBackStack(SelectAssetsFragment.class.toString()).commit();
    }

    @Override
    public boolean showBalanceDetails() {
        return isSending();
    }

    /**
     * Fragments edit whichever container matches the current mode, so switching pages switches the
     * list they see.
     */
    @Override
    public ConfirmedItemContainer getConfirmedItemsContainer() {
        if(isSending())
            return sendContainer;
        else
            return receiveContainer;

    }

    /**
     * All three refresh callbacks post the same item-scoped event, whatever item is passed in.
     */
    @Override
    public void refreshFragmentLayout() {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshFragmentLayout(ConfirmedItem item) {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
    }

    @Override
    public void refreshLayoutRemovedItem(ConfirmedItem item) {
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
    }

    /**
     * Used when the row views are at hand: the detail screen opens with a shared-element
     * transition from the balance list row.
     */
    @Override
    public void onBalanceSelected(Balance balance, ImageView imageView, TextView textView, int row) {
        setPendingItem(balance);
        ItemDetailsQuantityDestinationFragment destinationFragment = new ItemDetailsQuantityDestinationFragment();
        Fragment balanceClickFragment = getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        ItemDetailTransition.transitionTo(balanceClickFragment, R.id.ship_content_container, imageView, textView, row, destinationFragment, null);
    }

    /**
     * Used without row views: the detail screen opens with a plain fade. The balance list's search
     * styling is closed first, and the detail fragment replaces the list instead of stacking on
     * it.
     */
    @Override
    public void onBalanceSelected(Balance balance) {
        setPendingItem(balance);
        ItemDetailsQuantityDestinationFragment destinationFragment = new ItemDetailsQuantityDestinationFragment();
        destinationFragment.setEnterTransition(new Fade().setDuration(100));
        destinationFragment.setExitTransition(new Fade().setDuration(100));
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
        if(fragment!=null)
            SearchAnimation.closeSearchStyle((AppCompatActivity)fragment.getActivity(), fragment instanceof ItemDetailTransition.SearchableFragment?((ItemDetailTransition.SearchableFragment) fragment).getSearchView():null);
        getSupportFragmentManager().beginTransaction().replace(R.id.ship_content_container, destinationFragment, ItemDetailsQuantityDestinationFragment.class.toString()).addToBackStack(ItemDetailsQuantityDestinationFragment.class.toString()).commit();
    }

    /**
     * A balance already in the send container reopens its existing item, so edits land in place
     * and onDetailsComplete does not add it twice. Otherwise a new item is built from the balance
     * and inventory data, with quantity 0, an empty asset list and the current destination
     * defaults.
     */
    private void setPendingItem(Balance balance){
        if(sendContainer.containsItem(balance.getRecordId()))
            pendingItem = sendContainer.findItemForBalanceId(balance.getRecordId());
        else {
            pendingItem = new ConfirmedItem()
                    .balanceId(balance.getRecordId())
                    .itemId(balance.item.getRecordId())
                    .itemNum(balance.item.itemNum)
                    .imgLibId(balance.item.imglibid==null?-1:balance.item.imglibid)
                    .description(balance.itemDescription)
                    .commodity(balance.item.commodity==null?"":balance.item.commodity)
                    .commodityGroup(balance.item.commodityGroup==null?"":balance.item.commodityGroup)
                    .binQty(balance.curBal)
                    .fromBin(balance.binNum)
                    .unit(balance.inventory.issueUnit)
                    .inventoryIdLocal(balance.inventory.getId())
                    .availableBalance(balance.inventory.availableBalance)
                    .conditionEnabled(balance.item.conditionEnabled)
                    .conditionCode(balance.conditionCode)
                    .lotType(balance.item.lotType)
                    .lotNum(balance.lotNum)
                    .rotating(balance.item.rotating)
                    .toSite(defaultSite)
                    .toStoreroom(defaultStoreroom);
            pendingItem.qty = 0d;
            pendingItem.assets = new ArrayList<>();
        }
        EventBus.getDefault().post(new DataModelEvent(ConfirmedItem.class.toString()));
    }

    /**
     * The row index locates the list row for the shared-element transition. indexOf gives -1 when
     * the item is not in the container.
     */
    @Override
    public void openDetailsForItem(ConfirmedItem item, ImageView imageView, TextView textView) {
        pendingItem = item;
        if(isSending()) {
            int row = sendContainer.getItems().indexOf(item);
            ItemDetailTransition.transitionTo(getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString()),R.id.ship_content_container, imageView, textView, row, new ItemDetailsQuantityDestinationFragment(), null);
        }else {
            int row = receiveContainer.getItems().indexOf(item);
            ItemDetailTransition.transitionTo(getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString()), R.id.ship_content_container, imageView, textView, row, new ItemDetailsQuantityDestinationFragment(), null);
        }
    }

    /**
     * This and the following show methods delegate to the root ShipFragment, which decides field
     * visibility for the current mode.
     */
    @Override
    public String getDeletionString() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.getDeletionString();
    }

    @Override
    public boolean showFromBin() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showFromBin();
    }

    @Override
    public boolean showToBin() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showToBin();
    }

    @Override
    public boolean showToStoreroom() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showToStoreroom();
    }

    @Override
    public boolean showToLot() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showToLot();
    }

    @Override
    public boolean showToCondition() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showToCondition();
    }

    /**
     * Returns the same flag as showToLot.
     */
    @Override
    public boolean showToLotSelectable() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showToLot();
    }

    @Override
    public boolean showChargeTo() {
        ShipFragment shipFragment = (ShipFragment)getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString());
        return shipFragment.showChargeTo();
    }


    @Override
    public int getContentContainerResource() {
        return R.id.ship_content_container;
    }

    @Override
    public boolean isDataReady() {
        return true;
    }

    /**
     * Posts an untagged event, which asks listeners for a full refresh rather than an item-only
     * one.
     */
    public void requestUpdate(){
        EventBus.getDefault().post(new DataModelEvent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The containers are saved under the "send" and "receive" prefixes that restoreState reads
        // back.
        sendContainer.save(outState,  "send");
        receiveContainer.save(outState,  "receive");

        if(pendingItem!=null)
            outState.putParcelable(PENDING_ITEM, pendingItem);

        // Each optional value is written only when it is non-null and non-empty; ship_id is
        // written only when non-zero. A missing key leaves the matching field null after
        // recreation.
        if(ship_num!=null && !ship_num.isEmpty())
            outState.putString(BUNDLE_SHIP_NUM, ship_num);
        if(ship_site!=null && !ship_site.isEmpty())
            outState.putString(BUNDLE_SHIP_SITE, ship_site);
        if(org_id!=null && !org_id.isEmpty())
            outState.putString(BUNDLE_ORG_ID, org_id);
        if(ship_id!=null && ship_id!=0L)
            outState.putLong(BUNDLE_SHIP_ID, ship_id);

        if(carrier!=null && !carrier.isEmpty())
            outState.putString(BUNDLE_CARRIER,carrier);
        if(packing!=null && !packing.isEmpty())
            outState.putString(BUNDLE_PACKING,packing);

        if(defaultSite!=null && !defaultSite.isEmpty())
            outState.putString(BUNDLE_DEF_SITE, defaultSite);
        if(defaultStoreroom!=null && !defaultStoreroom.isEmpty())
            outState.putString(BUNDLE_DEF_STOREROOM, defaultStoreroom);

        super.onSaveInstanceState(outState);
    }
    /**
     * Does nothing on first launch, when there is no saved state.
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState==null)
            return;

        sendContainer.load(savedInstanceState,  "send");
        receiveContainer.load(savedInstanceState,  "receive");

        if(savedInstanceState.containsKey(PENDING_ITEM))
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);

        // The shipment identity is restored only when all four keys are present. Because ship_id 0
        // is never saved, a shipment with id 0 is not restored at all.
        if(savedInstanceState.containsKey(BUNDLE_SHIP_NUM)
                && savedInstanceState.containsKey(BUNDLE_SHIP_SITE)
                && savedInstanceState.containsKey(BUNDLE_SHIP_ID)
                && savedInstanceState.containsKey(BUNDLE_ORG_ID)){
            ship_site = savedInstanceState.getString(BUNDLE_SHIP_SITE);
            ship_num = savedInstanceState.getString(BUNDLE_SHIP_NUM);
            ship_id = savedInstanceState.getLong(BUNDLE_SHIP_ID);
            org_id = savedInstanceState.getString(BUNDLE_ORG_ID);
        }

        if(savedInstanceState.containsKey(BUNDLE_CARRIER))
            carrier = savedInstanceState.getString(BUNDLE_CARRIER);
        if(savedInstanceState.containsKey(BUNDLE_PACKING))
            packing = savedInstanceState.getString(BUNDLE_PACKING);
        // The destination defaults are restored only as a pair, so a lone saved site or storeroom
        // is dropped.
        if(savedInstanceState.containsKey(BUNDLE_DEF_SITE) && savedInstanceState.containsKey(BUNDLE_DEF_STOREROOM)){
            defaultSite = savedInstanceState.getString(BUNDLE_DEF_SITE);
            defaultStoreroom = savedInstanceState.getString(BUNDLE_DEF_STOREROOM);
        }

        // Fragments are told to reload from the restored state.
        EventBus.getDefault().post(new DataModelEvent());
    }

    @Override
    public String getPackingSlip() {
        return packing;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }


    @Override
    public String getDefaultSite() {
        return defaultSite;
    }

    @Override
    public String getDefaultStoreroom() {
        return defaultStoreroom;
    }

    /**
     * Clearing the pending item makes receiveStoreroom treat the coming pick as new destination
     * defaults. No arguments are given, so the picker is not limited to any site.
     */
    @Override
    public void openDefaultStoreroomSelection() {
        pendingItem = null;
        SelectStoreroomFragment storeroomFragment = new SelectStoreroomFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            storeroomFragment.setEnterTransition(new Fade().setDuration(300));
            storeroomFragment.setExitTransition(new Fade().setDuration(300));
            getSupportFragmentManager().findFragmentByTag(ShipFragment.class.toString()).setExitTransition(new Fade().setDuration(300));
        }
        getSupportFragmentManager().beginTransaction().add(R.id.ship_content_container, storeroomFragment, SelectStoreroomFragment.class.toString()).addToBackStack(SelectStoreroomFragment.class.toString()).commit();

    }

    @Override
    public void setPackingSlip(String text) {
        packing = text;
    }

    @Override
    public void setCarrier(String text) {
        carrier = text;
    }

    @Override
    public String getShipNum() {
        return ship_num;
    }

    @Override
    public String getShipSite() {
        return ship_site;
    }

    @Override
    public Long getShipId() {
        return ship_id;
    }

    /**
     * The source storeroom and site come from user preferences, and the destination site comes
     * from the first send item. The send container must therefore be non-empty, or get(0) throws.
     */
    @Override
    public void completeShip() {
        ShipCommand shipCommand = new ShipCommand();
        SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(this);
        shipCommand.fromStoreroom = preferences.getString("default_storeroom", "");
        shipCommand.fromSiteId = preferences.getString("default_site", "");
        shipCommand.transactionDate = new Date();
        shipCommand.packingslipnum = packing;
        shipCommand.carrier = carrier;
        shipCommand.toSiteId = sendContainer.getItems().get(0).toSite;
        for(ConfirmedItem confirmedItem: sendContainer.getItems()){
            // Rotating items become one line per chosen asset, each with quantity 1; three assets
            // give three lines. Other items become a single line carrying the confirmed quantity.
            if(confirmedItem.rotating) {
                for (ConfirmedAsset asset : confirmedItem.assets) {
                    InventoryUsageLine line = new InventoryUsageLine();
                    line.itemnum = confirmedItem.itemNum;
                    // The condition code is sent only for condition-enabled items, and the lot
                    // number only when the lot type is "LOT".
                    line.conditioncode = confirmedItem.conditionEnabled ? confirmedItem.conditionCode : null;
                    line.lotNum = "LOT".equals(confirmedItem.lotType) ? confirmedItem.lotNum : null;
                    line.fromBinNum = confirmedItem.fromBin;
                    line.toStoreroom = confirmedItem.toStoreroom;
                    line.rotatingassetnum = asset.getAssetNumber();
                    line.qty = 1.0D;
                    shipCommand.lines.add(line);
                }

            }else{
                InventoryUsageLine line = new InventoryUsageLine();
                line.itemnum = confirmedItem.itemNum;
                line.conditioncode = confirmedItem.conditionEnabled ? confirmedItem.conditionCode : null;
                line.lotNum = "LOT".equals(confirmedItem.lotType) ? confirmedItem.lotNum : null;
                line.fromBinNum = confirmedItem.fromBin;
                line.toStoreroom = confirmedItem.toStoreroom;
                line.qty = confirmedItem.qty;
                shipCommand.lines.add(line);
            }
        }

        // The task receives the success and failure messages, and the activity finishes right
        // after execute without waiting for the result.
        CommandExecTask task = new CommandExecTask(this, shipCommand);
        task.setSuccessUserMessage(R.string.shipment_complete);
        task.setFailureLogMessage("Could not complete Shipment");
        task.setFailureUserMessage(R.string.could_not_complete_shipment);
        task.execute();
        finish();
    }

    /**
     * The shipment number, site and org come from the shipment set in updateShipment or restored
     * from state.
     */
    @Override
    public void completeReceive() {
        ShipmentReceiveCommand shipmentReceiveCommand = new ShipmentReceiveCommand();
        shipmentReceiveCommand.transactionDate = new Date();
        shipmentReceiveCommand.shipmentNum = getShipNum();
        shipmentReceiveCommand.siteid = ship_site;
        shipmentReceiveCommand.orgid = org_id;
        for(ConfirmedItem confirmedItem : receiveContainer.getItems()){

                // Each receive item becomes one line matched by its shipment line number, carrying
                // the quantity, destination bin and lot.
                InventoryUsageLine line = new InventoryUsageLine();
                line.linenum = confirmedItem.poLineNum;
                line.qty = confirmedItem.qty;
                line.toBinNum = confirmedItem.toBin;
                line.itemnum = confirmedItem.itemNum;
                line.toLotNum = confirmedItem.toLot;
                shipmentReceiveCommand.lines.add(line);



        }

        CommandExecTask task = new CommandExecTask(this, shipmentReceiveCommand);
        task.setSuccessUserMessage(R.string.receive_complete);
        task.setFailureLogMessage("Could not complete Receive");
        task.setFailureUserMessage(R.string.could_not_complete_receive);
        task.execute();
        finish();
    }
}
