/*
 * Collects purchase-order lines to receive and submits them as one receive command. Once a
 * purchase order is chosen, picked PO lines become ConfirmedItems in a shared container. Detail
 * fragments edit the currently open item through bin and condition pickers. Every change is
 * broadcast as an EventBus DataModelEvent so fragments can refresh. tryComplete validates the
 * whole receipt and may warn about over-receiving before completeReturn builds the command, runs
 * it in a CommandExecTask and closes the screen. The container, open item, PO fields, remarks and
 * packing slip go through the saved-instance bundle.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Intent;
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
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.ReceiveCommand;
import com.vallezo.informer.inventorymanagement.controllers.ItemConditionAdapter;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts the callback interfaces of the receive fragments, so every fragment talks back to this one
 * activity and shares its container and current item.
 */
public class ReceiveActivity extends AppCompatActivity implements SelectPurchaseOrderFragment.PurchaseOrderSelector, ConfirmedItemFragment.ConfirmedItemsListener, ConfirmedItemContainer.ConfirmedItemHolder, SelectBinFragment.BinReceiver, SelectItemConditionFragment.ItemConditionReceiver, ItemDetailsBaseFragment.DetailsListener, ItemDetailsQuantityFragment.ConfirmedItemProvider, ItemDetailsQuantityDestinationFragment.DestinationDetailsProvider, ReceiveFragment.ReceiptInterface, SelectPOLineFragment.POLineReceiver {

  /**
   * Bundle key under which the item whose details are open is saved and restored.
   */
  private static final String PENDING_ITEM = "PendingItem";

  private static final String BUNDLE_REMARKS = "Remarks";
  private static final String BUNDLE_PACKING = "Packing";

  /**
   * po_num and po_site must be set before PO lines can be added or the receipt completed; po_orgid
   * and po_revision are only copied into the command.
   */
  private String po_num, po_site, po_orgid, po_revision;
  private String remarks;
  private String packing;

  /**
   * Item whose detail screen is open; openDetailsForItem sets it, and receiveBin,
   * receiveItemCondition and getItemRecordIdSynchronous read it, so they expect a details screen
   * to have been opened first.
   */
  ConfirmedItemContainer.ConfirmedItem pendingItem;
  ConfirmedItemContainer container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The container must exist before restoreState, which loads saved items into it.
    container = new ConfirmedItemContainer(this);

    restoreState(savedInstanceState);
    setContentView(R.layout.activity_receive);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // After recreation the fragment manager restores the existing ReceiveFragment, so the tag
    // lookup stops a second copy from being added.
    if (getSupportFragmentManager().findFragmentByTag(ReceiveFragment.class.toString()) == null) {
      getSupportFragmentManager().beginTransaction()
              .add(R.id.receive_content_container, new ReceiveFragment(), ReceiveFragment.class.toString())
              .commit();
    }

    updateSubtitle();
  }

  @Override
  public void onBackPressed() {
    // With no pushed fragments, back leaves the screen; a non-empty receipt first asks to discard,
    // an empty one closes directly as cancelled.
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      if (canComplete()) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.discard_receipt_title)
                .setMessage(R.string.discard_transaction_warning)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                  setResult(RESULT_CANCELED);
                  finish();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
      }
      else {
        setResult(RESULT_CANCELED);
        finish();
      }
    }
    else {
      // Otherwise back only pops the topmost picker or detail fragment.
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString());
    // Forward the activity result to all attached fragments
    List<Fragment> fragList = getSupportFragmentManager().getFragments();
    if (fragList != null) {
      for (Fragment fragment : fragList) {
        // Only the low 16 bits of the request code are passed on, so a code of 0x00010005 reaches
        // each fragment as 5.
        fragment.onActivityResult(requestCode & 0x0000FFFF, resultCode, data);
      }
    }
  }

  @Override
  public void updatePurchaseOrder(String site, String ponum, String orgid, String revision) {
    // Choosing a purchase order resets the receipt: items picked for the previous order are
    // cleared and every pushed fragment is popped.
    this.po_num = ponum;
    this.po_site = site;
    this.po_orgid = orgid;
    this.po_revision = revision;
    container.clear();
    // Each popBackStack call pops one entry, so the loop issues one pop per entry counted at the
    // start.
    for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
      getSupportFragmentManager().popBackStack();
    }
    // The keyboard is hidden through whichever view has focus; with no focused view there is
    // nothing to hide.
    View view = getCurrentFocus();
    if (null != view) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    // An untagged event tells listening fragments that PO data changed.
    EventBus.getDefault().post(new DataModelEvent());

  }

  @Override
  public void onDetailsComplete() {
    // Closing details pops the detail fragment and returns to the receipt list.
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public long getItemRecordIdSynchronous() { return pendingItem.itemId; }

  @Override
  public void openBinSelection(String site, String storeroom) {
    // The bin picker is added over the current fragment and pushed on the back stack, so
    // receiveBin or back removes it; ItemNum is only sent when an item is open.
    SelectBinFragment binFragment = new SelectBinFragment();

    Bundle transferData = new Bundle();
    transferData.putString("Site", site);
    transferData.putString("Storeroom", storeroom);
    if (pendingItem != null) {
      transferData.putString("ItemNum", pendingItem.itemNum);
    }
    transferData.putBoolean("CanPick", true);
    binFragment.setArguments(transferData);

    getSupportFragmentManager().beginTransaction()
            .add(R.id.receive_content_container, binFragment, SelectBinFragment.class.toString())
            .addToBackStack(SelectBinFragment.class.toString())
            .commit();
  }

  @Override
  public void openItemConditionSelection(String selectedItemNum) {
    // The condition picker is pushed the same way and removed again by receiveItemCondition.
    SelectItemConditionFragment conditionFrag = new SelectItemConditionFragment();

    Bundle args = new Bundle();
    args.putString("Itemnum", selectedItemNum);
    conditionFrag.setArguments(args);

    getSupportFragmentManager().beginTransaction()
            .add(R.id.receive_content_container, conditionFrag, SelectItemConditionFragment.class.toString())
            .addToBackStack(SelectItemConditionFragment.class.toString())
            .commit();
  }

  @Override
  public void receiveBin(StoreroomBinInfo binInfo) {
    // The picker is popped first, then the chosen bin is stored on the open item and fragments are
    // told it changed.
    getSupportFragmentManager().popBackStack();
    pendingItem.toBin = binInfo.binNum;
    refreshFragmentLayout(pendingItem);
  }

  @Override
  public void receiveItemCondition(ItemConditionAdapter.ItemConditionInfo itemCondition) {
    getSupportFragmentManager().popBackStack();
    pendingItem.toConditionCode = itemCondition.conditionCode;
    refreshFragmentLayout(pendingItem);

  }

  private void updateSubtitle() {
    // The subtitle is only set when both default site and default storeroom are non-empty.
    String site = SharedPreferenceGetter.getUserPreferences(this).getString("default_site", "");
    String storeroom = SharedPreferenceGetter.getUserPreferences(this).getString("default_storeroom", "");
    if (!site.isEmpty() && !storeroom.isEmpty()) {
      String format = getString(R.string.storeroom_site_label, site, storeroom);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setSubtitle(format);
      }
    }
  }

  @Override
  public String getPoNum() { return po_num; }

  @Override
  public String getPoSite() { return po_site; }

  @Override
  public String getPackingSlip() { return packing; }

  @Override
  public String getRemarks() { return remarks; }

  @Override
  public void addPoLines() {
    // Lines can only be listed for a chosen PO; without site or number a toast is shown and
    // nothing opens.
    if (TextUtils.isEmpty(po_site) || TextUtils.isEmpty(po_num)) {
      Toast.makeText(this, R.string.select_po, Toast.LENGTH_LONG).show();
      return;
    }
    SelectPOLineFragment poLineFragment = new SelectPOLineFragment();
    Bundle transferData = new Bundle();
    transferData.putString("Site", po_site);
    transferData.putString("POnum", po_num);
    poLineFragment.setArguments(transferData);

    poLineFragment.setEnterTransition(new Fade().setDuration(100));
    poLineFragment.setExitTransition(new Fade().setDuration(100));

    // Replace removes the receive list while lines are picked; popping the back stack brings it
    // back.
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.receive_content_container, poLineFragment, SelectPOLineFragment.class.toString())
            .addToBackStack(SelectPOLineFragment.class.toString())
            .commit();

  }

  @Override
  public void onPOLinesSelected(List<POLine> poLines) {
    // Lines already in the container, matched by PO line number, are skipped so picking a line
    // again never duplicates it.
    for (POLine line : poLines) {
      if (container.containsItem(line.poLineNum)) {
        continue;
      }
      // Quantities come from the PO line: with order 10, received 3 and pending 2, toReceiveQty is
      // 10, receivedQty is 5 and the proposed qty is 10 - 3 - 2 = 5; with no order quantity both
      // toReceiveQty and qty are 0.
      ConfirmedItemContainer.ConfirmedItem item = new ConfirmedItemContainer.ConfirmedItem()
              .poLineNum(line.poLineNum)
              .itemNum(line.itemNum)
              .unit(line.orderUnit)
              .toReceiveQty(line.orderQty == null ? 0d : line.orderQty)
              .receivedQty(line.receivedQty == null ? line.pendingQty : line.receivedQty + line.pendingQty)
              .qty((line.orderQty == null ? 0d : line.orderQty - (line.receivedQty == null ? 0d : line.receivedQty) - line.pendingQty))
              .description(line.description)
              .toStoreroom(line.storeroom)
              .woNum(line.wonum)
              .location(line.location)
              .assetNum(line.assetnum)
              .glAccount(line.glDebitAcct);
      // Item-specific fields are copied only when the line carries an item record; the bin comes
      // from its inventory record, or stays empty.
      if (line.item != null) {
        item
                .itemId(line.item.getRecordId())
                .imgLibId(line.item.imglibid == null ? -1 : line.item.imglibid)
                .toBin(line.inventory != null ? line.inventory.binNum : "")
                .commodity(line.item.commodity != null ? line.item.commodity : "")
                .commodityGroup(line.item.commodityGroup != null ? line.item.commodityGroup : "")
                .conditionEnabled(line.item.conditionEnabled)
                .conditionCode(line.conditionCode)
                .lotType(line.item.lotType)
                .rotating(line.item.rotating);
      }
      else {
        item.imgLibId(-1L);
      }

      container.addItem(item);
    }
    // Pops the line picker, which brings the receive list back.
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public void setRemarks(String string) {
    // An event is posted only when the text actually changes; a null current value is always
    // replaced.
    if (remarks == null || !remarks.equals(string)) {
      remarks = string;
      EventBus.getDefault().post(new DataModelEvent());
    }
  }

  @Override
  public void setPackingSlip(String string) {
    // Same change check as setRemarks, applied to the packing slip number.
    if (packing == null || !packing.equals(string)) {
      packing = string;
      EventBus.getDefault().post(new DataModelEvent());
    }
  }

  @Override
  public ConfirmedItemContainer getConfirmedItemsContainer() {
    return container;
  }

  @Override
  public void refreshFragmentLayout() {
    // All three refresh methods post the same event tagged with the ConfirmedItem class name,
    // whatever item is passed.
    EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
  }

  @Override
  public void refreshFragmentLayout(ConfirmedItemContainer.ConfirmedItem event) {
    EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
  }

  @Override
  public void refreshLayoutRemovedItem(ConfirmedItemContainer.ConfirmedItem event) {
    EventBus.getDefault().post(new DataModelEvent(ConfirmedItemContainer.ConfirmedItem.class.toString()));
  }

  @Override
  public void openDetailsForItem(ConfirmedItemContainer.ConfirmedItem item, ImageView curAppBarIcon, TextView curTitle) {
    // The item is remembered before the transition so the detail fragment can read it through
    // getCurrentConfirmedItem.
    pendingItem = item;
    // An item without a positive item id gets the quantity-only detail screen; others also get
    // destination fields such as bin, lot and condition.
    if (item.itemId <= 0) {
      ItemDetailTransition.transitionTo(
              getSupportFragmentManager().findFragmentByTag(ReceiveFragment.class.toString()),
              R.id.receive_content_container,
              curAppBarIcon,
              curTitle, container.getItems().indexOf(item),
              new ItemDetailsQuantityFragment(),
              null);
    }
    else {
      ItemDetailTransition.transitionTo(
              getSupportFragmentManager().findFragmentByTag(ReceiveFragment.class.toString()),
              R.id.receive_content_container,
              curAppBarIcon,
              curTitle, container.getItems().indexOf(item),
              new ItemDetailsQuantityDestinationFragment(),
              null);

    }
  }

  @Override
  public String getDeletionString() {
    return getString(R.string.removing_item_from_receive);
  }

  @Override
  public ConfirmedItemContainer.ConfirmedItem getCurrentConfirmedItem() {
    return pendingItem;
  }

  protected void restoreState(Bundle state) {
    // A null state means a fresh start with nothing to restore.
    if (state == null) return;
    container.load(state);
    if (state.containsKey(PENDING_ITEM)) {
      pendingItem = state.getParcelable(PENDING_ITEM);
    }
    // PO fields come back when the PO number and site are present. onSaveInstanceState skips null or
    // empty values, so an empty org or revision is restored as null.
    if (state.containsKey("POnum") && state.containsKey("Site")) {
      po_num = state.getString("POnum");
      po_site = state.getString("Site");
      po_orgid = state.getString("OrgId");
      po_revision = state.getString("RevisionNum");
    }
    if (state.containsKey(BUNDLE_REMARKS)) {
      remarks = state.getString(BUNDLE_REMARKS);
    }
    if (state.containsKey(BUNDLE_PACKING)) {
      packing = state.getString(BUNDLE_PACKING);
    }
    // restoreState runs before the layout and fragments exist, so this event only reaches
    // listeners already registered.
    EventBus.getDefault().post(new DataModelEvent());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Items are saved through the container; the checks below skip null or empty strings, so those
    // come back unset.
    container.save(outState);

    if (pendingItem != null)
      outState.putParcelable(PENDING_ITEM, pendingItem);
    if (po_num != null && !po_num.isEmpty()) {
      outState.putString("POnum", po_num);
    }
    if (po_site != null && !po_site.isEmpty()) {
      outState.putString("Site", po_site);
    }
    if (po_orgid != null && !po_orgid.isEmpty()) {
      outState.putString("OrgId", po_orgid);
    }
    if (po_revision != null && !po_revision.isEmpty()) {
      outState.putString("RevisionNum", po_revision);
    }
    if (remarks != null && !remarks.isEmpty()) {
      outState.putString(BUNDLE_REMARKS, remarks);
    }
    if (packing != null && !packing.isEmpty()) {
      outState.putString(BUNDLE_PACKING, packing);
    }
    // The superclass call comes last and also saves fragment state.
    super.onSaveInstanceState(outState);
  }

  /**
   * True only when at least one item is in the receipt; back navigation uses it to decide whether
   * to ask before discarding.
   */
  public boolean canComplete() {
    return container.count() != 0;
  }

  /**
   * Checks run in order and the first failure shows a toast, logs a warning and returns without
   * sending anything; length limits come from integer resources.
   */
  public void tryComplete() {
    if (TextUtils.isEmpty(po_num)) {
      Toast.makeText(this, R.string.no_purchase_order, Toast.LENGTH_LONG).show();
      Constants.INFORMER_APP_LOGGER.warn("Tried to Receive - no purchase order");
      return;
    }
    if (container.count() == 0) {
      Toast.makeText(this, R.string.no_items_to_receive, Toast.LENGTH_LONG).show();
      Constants.INFORMER_APP_LOGGER.warn("Tried to Receive - no items");
      return;
    }

    if (!TextUtils.isEmpty(remarks) && getResources().getInteger(R.integer.max_fieldlength_remarks) < remarks.length()) {
      Toast.makeText(this, R.string.receiving_remarks_too_long, Toast.LENGTH_LONG).show();
      Constants.INFORMER_APP_LOGGER.warn("Receiving remarks are too long.  Expected:  %d, Actual: %d", getResources().getInteger(R.integer.max_fieldlength_remarks), remarks.length());
      return;
    }

    if (!TextUtils.isEmpty(packing) && getResources().getInteger(R.integer.max_fieldlength_packingslipnum) < packing.length()) {
      Toast.makeText(this, R.string.packingslipnum_too_long, Toast.LENGTH_LONG).show();
      Constants.INFORMER_APP_LOGGER.warn("Packing Slip number is too long.  Expected:  %d, Actual: %d", getResources().getInteger(R.integer.max_fieldlength_packingslipnum), packing.length());
      return;
    }
    boolean showDialog = false;
    for (ConfirmedItemContainer.ConfirmedItem item : container.getItems()) {
      // Because showToLot is always true here, every item whose lot type is LOT must have a to-lot
      // value.
      if (showToLot() && "LOT".equals(item.lotType)) {
        if (TextUtils.isEmpty(item.toLot)) {
          Toast.makeText(ReceiveActivity.this, R.string.require_tolot_warning, Toast.LENGTH_LONG).show();
          Constants.INFORMER_APP_LOGGER.warn("ToLot requires a value.");
          return;
        }
      }
      if (!TextUtils.isEmpty(item.toLot) &&
              item.toLot.length() > getResources().getInteger(R.integer.max_fieldlength_lotnum)) {
        Toast.makeText(this, R.string.lotnum_too_long, Toast.LENGTH_LONG).show();
        Constants.INFORMER_APP_LOGGER.warn("Lotnum is too long.  Expected:  %d, Actual: %d", getResources().getInteger(R.integer.max_fieldlength_lotnum), item.toLot.length());
        return;
      }
      if (!TextUtils.isEmpty(item.toBin) && item.toBin.length() > getResources().getInteger(R.integer.max_fieldlength_binnum)) {
        Toast.makeText(this, R.string.binnum_too_long, Toast.LENGTH_LONG).show();
        Constants.INFORMER_APP_LOGGER.warn("Bin number is too long.  Expected:  %d, Actual: %d", getResources().getInteger(R.integer.max_fieldlength_binnum), item.toBin.length());
        return;
      }
      // A zero or negative quantity blocks the whole receipt.
      if (item.qty <= 0) {
        Toast.makeText(this, R.string.receive_zero_quantity, Toast.LENGTH_LONG).show();
        Constants.INFORMER_APP_LOGGER.warn("Tried to Receive - zero qty item");
        return;
      }
      // Over-receiving only sets a flag, so the loop still validates the remaining items; with
      // toReceiveQty 10, receivedQty 5 and qty 6, 6 exceeds 5 and the warning is shown.
      if (item.qty > (item.toReceiveQty - item.receivedQty)) {
        showDialog = true;
      }
    }

    // When any item exceeds its remaining quantity the user must confirm before the command is
    // built.
    if (showDialog) {
      new AlertDialog.Builder(this)
              .setTitle(R.string.warning)
              .setMessage(R.string.receiving_more)
              .setPositiveButton(R.string.ok, (dialog, which) -> completeReturn())
              .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
    }
    else {
      completeReturn();
    }

  }

  private void completeReturn() {
    // Builds one command for the whole receipt, with its description counting the items.
    ReceiveCommand command = new ReceiveCommand();
    command.transactionDate = new Date();
    command.description = getString(R.string.command_receive_description, container.count());
    command.ponum = po_num;
    command.siteid = po_site;
    command.packingslipnum = packing;
    command.remarks = remarks;
    command.orgid = po_orgid;
    command.revision = po_revision;


    for (ConfirmedItemContainer.ConfirmedItem item : container.getItems()) {
      InventoryUsageLine line = new InventoryUsageLine();
      // An item id of -1 sends only the PO line number and quantity; other items also send item
      // number, condition, bin and lot.
      if (item.itemId == -1) {
        line.linenum = item.poLineNum;
        line.qty = item.qty;
      }
      else {
        line.linenum = item.poLineNum;
        line.itemnum = item.itemNum;
        line.conditioncode = item.conditionCode;
        line.qty = item.qty;
        line.toBinNum = item.toBin;
        line.itemnum = item.itemNum;
        line.toLotNum = item.toLot;
      }
      command.lines.add(line);
    }
    // The activity finishes right after starting the task; success and failure are reported
    // through the messages set on it.
    new CommandExecTask(this, command)
            .setSuccessUserMessage(R.string.receive_complete)
            .setFailureLogMessage(getString(R.string.could_not_complete_receive))
            .setFailureUserMessage(R.string.could_not_complete_receive)
            .execute();
    finish();
  }

  @Override
  public int getContentContainerResource() {
    // Detail fragments place their own pickers into the same container as the receive screen.
    return R.id.receive_content_container;
  }

  @Override
  public boolean isDataReady() {
    // Receive data is always treated as ready.
    return true;
  }

  @Override
  public void openAssetSelectionForCurrent() { }

  @Override
  public boolean readOnlyAssetSelection() {
    return false;
  }

  @Override
  public boolean showAssetSelectionLayout() {
    return false;
  }

  @Override
  public boolean showChargeTo() {
    // The following flags configure the shared detail screens for receiving: charge-to, to-bin,
    // to-lot and to-condition are shown; asset, to-storeroom, balance and from-bin are hidden.
    return true;
  }

  @Override
  public boolean showToStoreroom() {
    return false;
  }

  @Override
  public void openStoreroomSelection(String currentSite) { }

  @Override
  public boolean showBalanceDetails() {
    return false;
  }

  @Override
  public boolean showFromBin() {
    return false;
  }

  @Override
  public boolean showToBin() {
    return true;
  }

  @Override
  public void openBinSelectionForCurrent(String currentSite, String currentStoreroom) { }

  @Override
  public boolean showToLot() {
    return true;
  }

  @Override
  public boolean showToLotSelectable() {
    // The to-lot field is shown but typed in, not picked from a list.
    return false;
  }

  @Override
  public boolean showToCondition() {
    return true;
  }
}
