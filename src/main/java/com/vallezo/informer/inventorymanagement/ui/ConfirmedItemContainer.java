/*
 * Keeps an ordered in-memory list of confirmed inventory line items for one screen, tells a
 * ConfirmedItemHolder callback to redraw whenever the list changes, and saves or restores the list
 * through an Android Bundle. ConfirmedItem is a Parcelable record built with chained setters, and
 * it carries a list of ConfirmedAsset values that sort by asset number and then serial number.
 * remove keeps the removed item so undoDelete can put it back. Callers look up entries by balance
 * id, issue transaction id, PO line number or list position.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallezo.informer.inventorymanagement.utility.ObjUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The holder is set once in the constructor and gets every redraw request; the container never
 * checks it for null.
 */
public class ConfirmedItemContainer {
	private ConfirmedItemHolder holder;
	private ArrayList<ConfirmedItem> items = new ArrayList<ConfirmedItemContainer.ConfirmedItem>() ;
	/**
	 * Bundle key for the item list; callers may add an options suffix so several containers can
	 * share one Bundle.
	 */
	private final String BUNDLE_ITEMS = "Items";
	/**
	 * Bundle key for the most recently removed item; unlike the list key, it never takes the
	 * options suffix.
	 */
	private final String LAST_ITEM = "LastItem";
	/**
	 * One-level undo buffer: each remove overwrites it and undoDelete clears it.
	 */
	private ConfirmedItem lastItem;

	public ConfirmedItemContainer(ConfirmedItemHolder holder) {
		this.holder = holder;
	}
	public void save(Bundle outState) {
		save(outState,"");
	}
	/**
	 * An empty list writes nothing, so load on the same Bundle leaves the current list as it is
	 * and does not redraw.
	 */
	public void save(Bundle outState, String options) {
		if (items.size() > 0) {
			outState.putParcelableArrayList(BUNDLE_ITEMS + options, items);
		}
		if (lastItem != null) {
			outState.putParcelable(LAST_ITEM,lastItem);
		}
	}
	public void load(Bundle savedInstanceState) {
		load(savedInstanceState,"");
	}
	/**
	 * A null Bundle, as on a first launch, is ignored. The holder is redrawn only when a list was
	 * actually restored, and restoring the last item triggers no redraw.
	 */
	public void load(Bundle savedInstanceState, String options) {
		if (savedInstanceState == null) return;
		if (savedInstanceState.containsKey(BUNDLE_ITEMS + options)) {
			items = savedInstanceState.getParcelableArrayList(BUNDLE_ITEMS + options);
			updateFragmentView();
		}
		if (savedInstanceState.containsKey(LAST_ITEM)) {
			lastItem = savedInstanceState.getParcelable(LAST_ITEM);
		}
	}
	/**
	 * The returned index comes from indexOf, which uses ConfirmedItem's inherited identity
	 * equality. If the same instance is already in the list, for example at index 0 of a
	 * three-item list, this returns 0 and not 3.
	 */
	public int addItem(ConfirmedItem item) {
		items.add(item);
		updateFragmentView();
		return items.indexOf(item);
	}
	public boolean containsItem(ConfirmedItem confirmedItem) {
		return items.contains(confirmedItem);		
	}
	/**
	 * A ConfirmedItem whose balanceId was never set holds 0, so containsItem(0) matches any such
	 * item.
	 */
	public boolean containsItem(long balanceId) {
		return findItemForBalanceId(balanceId) != null;
	}
	public boolean containsItem(String poLineNum) {
		return findItemForPOLineNum(poLineNum) != null;
	}
	public boolean containsIssuedItem(long matUseTransId) {
		return findItemForIssueId(matUseTransId) != null;
	}
	public int indexOf(ConfirmedItem confirmedItem) {
		return items.indexOf(confirmedItem);		
	}
	public int count() {
		return items.size();
	}
	/**
	 * Returns the live list and not a copy, so changes made through it reach no holder callback.
	 */
	public List<ConfirmedItemContainer.ConfirmedItem> getItems() {
		return items;
	}
	//region clear
	public void clear() {
		items.clear();
		updateFragmentView();
	}
	//endregion
	//region remove
	public void remove(ConfirmedItem object) {
		items.remove(object);
		lastItem = object;
		// The holder gets the removed item itself here, rather than a full refresh, so it can drop
		// only that row.
		holder.refreshLayoutRemovedItem(object);
	}
	//endregion
	//region restore
	/**
	 * In case of undo delete action
	 */
	public void undoDelete() {
		if (lastItem != null) {
			items.add(lastItem);
			holder.refreshFragmentLayout();
			this.lastItem = null;
		}
	}
	//endregion restore
	///////////////////////////////////////////////////////////
	public Bundle getState() {
		// Uses its own key, separate from save/load, so this snapshot holds only the list and not
		// the last removed item.
		Bundle outState = new Bundle();
		outState.putParcelableArrayList("BUNDLE_SAVED_STATE", items);
		return outState;
	}
	public void setState(Bundle savedInstanceState) {
		// Expects a Bundle made by getState; it replaces the list without calling the holder, so
		// the caller has to trigger a redraw.
		items = savedInstanceState.getParcelableArrayList("BUNDLE_SAVED_STATE");
	}
	///////////////////////////////////////////////////////////
	// FINDS
	///////////////////////////////////////////////////////////
	//region findItemForBalanceId
	public ConfirmedItem findItemForBalanceId(long balanceId) {
		ConfirmedItem ret;
		for (ConfirmedItem item : items) {
			if (item.balanceId == balanceId) {
				ret = item;
				return ret;
			}
		}
		return null;
	}
	//endregion
	public ConfirmedItem findItemForBalanceId(long balanceId, long serialized) {
		ConfirmedItem ret;
		if (serialized == -1) {
			ret = findItemForBalanceId(balanceId);
		} else {
			ret = items.get((int)serialized);
		}
		return ret;
	}
	//region findItemForIssueId
	public ConfirmedItem findItemForIssueId(long matUseTransIdLocal) {
		ConfirmedItem ret;
		for (ConfirmedItem item : items) {
			if (item.matUseTransIdLocal == matUseTransIdLocal) {
				ret = item;
				return ret;
			}
		}
		return null;
	}
	//endregion
	//region findItemForPOLineNum
	public ConfirmedItem findItemForPOLineNum(String poLineNum) {
		ConfirmedItem ret;
		// A null argument returns null up front, so items whose poLineNum is null never match.
		// Calling equals on the argument also keeps null item values from throwing.
		if (poLineNum == null) {
			return null;
		}
		for (ConfirmedItem item : items) {
			if (poLineNum.equals(item.poLineNum)) {
				ret = item;
				return ret;
			}
		}
		return null;
	}
	//endregion
	///////////////////////////////////////////////////////////
	protected void updateFragmentView() {
		holder.refreshFragmentLayout();
	}
	/**
	 * Refreshes the holder for a single item, unlike the no-argument version, which asks for a
	 * full layout refresh.
	 */
	protected void updateFragmentView(ConfirmedItem item) {
		holder.refreshFragmentLayout(item);
	}
	/**
	 * Pairs an asset number with a serial number. It is Parcelable so it can travel inside
	 * ConfirmedItem.assets.
	 */
	public static class ConfirmedAsset 	implements Parcelable, Comparable {
		private String assetNumber;

		public String getAssetNumber() {
			return assetNumber;
		}

		public void setAssetNumber(String assetNumber) {
			this.assetNumber = assetNumber;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}

		private String serialNumber;
		public ConfirmedAsset() {
			assetNumber = null;
			serialNumber = null;
		}
		public ConfirmedAsset(String assetNumber, String serialNumber) {
			this.assetNumber = assetNumber;
			this.serialNumber = serialNumber;
		}
		/**
		 * Reads the two strings in the same order writeToParcel writes them; swapping either side
		 * would swap the fields on restore.
		 */
		public ConfirmedAsset(Parcel in) {
			assetNumber = in.readString();
			serialNumber = in.readString();
		}
		@Override
		public int describeContents() {
			// Returns 0 because no file descriptors are written.
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(assetNumber);
			dest.writeString(serialNumber);
		}

		@Override
		public int compareTo(Object another) {
			ConfirmedAsset anotherItem = (ConfirmedAsset)another;
			int result = ObjUtils.defaultIfNull(getAssetNumber(),"").compareTo(ObjUtils.defaultIfNull(anotherItem.getAssetNumber(),""));
			if (result == 0) {
				result = ObjUtils.defaultIfNull(getSerialNumber(),"").compareTo(ObjUtils.defaultIfNull(anotherItem.getSerialNumber(),""));
			}
			return result;
		}

		/**
		 * Required by the Parcelable mechanism to rebuild assets from a Parcel.
		 */
		public static final Creator<ConfirmedAsset> CREATOR = new Creator<ConfirmedAsset>() {
			@Override
			public ConfirmedAsset createFromParcel(Parcel in) {
				return new ConfirmedAsset(in);
			}
			@Override
			public ConfirmedAsset[] newArray(int size) {
				return new ConfirmedAsset[size];
			}
		};
	}

	/**
	 * Quantities are boxed Doubles and must stay non-null, because writeToParcel unboxes each one
	 * into writeDouble.
	 */
	public static class ConfirmedItem implements Parcelable {
		public Double availableBalance = 0.0;
		public Double toReceiveQty = 0.0;
		public Double receivedQty = 0.0;
		public Double issuedQty = 0.0;
		public Double plannedQty = 0.0;
		public Double curBal = 0.0;
		public Double qty = 0.0;
		public String fromSite;
		public String fromStoreroom;
		public String itemNum;
		public String fromBin;
		public String description;
		//region properties
		public String commodity;
		public String commodityGroup;
		public String toSite;
		public String toStoreroom;
		public String toBin;
		public String toConditionCode;
		public String toLot;
		public String unit;
		public String poLineNum;
		public String conditionCode;
		public String lotType;
		public String lotNum;
		public String location;
		public String glAccount;
		public String assetNum;
		//endregion
		public  String woNum;
		/**
		 * Starts as an empty list, which the Parcel constructor relies on: readList appends into
		 * it.
		 */
		public ArrayList<ConfirmedAsset> assets = new ArrayList<ConfirmedAsset>();
		//region attributes
		public long matUseTransIdLocal;
		public long inventoryIdLocal;
		public long invReserveIdLocal;
		public String resType;
		public long itemId;
		public long balanceId;
		public long imgLibId;
		public boolean conditionEnabled;
		public boolean rotating;
		//endregion
		public ConfirmedItem() {
		}
		/**
		 * Reads fields in exactly the order writeToParcel writes them. Strings come first, then
		 * doubles, longs with resType between them, two bytes for the booleans and finally the
		 * asset list. Any change to one method must be mirrored in the other.
		 */
		private ConfirmedItem(Parcel in) {
			fromSite = in.readString();
			fromStoreroom = in.readString();
			itemNum = in.readString();
			fromBin = in.readString();
			description = in.readString();
			commodity = in.readString();
			commodityGroup = in.readString();
			toSite = in.readString();
			toStoreroom = in.readString();
			toBin = in.readString();
			toConditionCode = in.readString();
			toLot = in.readString();
			unit = in.readString();
			poLineNum = in.readString();
			conditionCode = in.readString();
			lotType = in.readString();
			lotNum = in.readString();
			location = in.readString();
			glAccount = in.readString();
			assetNum = in.readString();
			woNum = in.readString();
			qty = in.readDouble();
			curBal = in.readDouble();
			plannedQty = in.readDouble();
			issuedQty = in.readDouble();
			receivedQty = in.readDouble();
			toReceiveQty = in.readDouble();
			availableBalance = in.readDouble();
			matUseTransIdLocal = in.readLong();
			inventoryIdLocal = in.readLong();
			invReserveIdLocal = in.readLong();
			resType = in.readString();
			itemId= in.readLong();
			balanceId = in.readLong();
			imgLibId = in.readLong();
			// Booleans travel as bytes, and any nonzero byte reads back as true.
			conditionEnabled = (in.readByte() != 0);
			rotating = (in.readByte() != 0);
			// The field initializer has already created assets before this runs, so readList fills
			// a fresh list instead of a null reference.
			in.readList(assets,ConfirmedAsset.class.getClassLoader());
		}
		public ConfirmedItem fromSite(String fromSite) {
			this.fromSite = fromSite;
			return this;
		}
		public ConfirmedItem fromStoreroom(String fromStoreroom) {
			this.fromStoreroom = fromStoreroom;
			return this;
		}
		public ConfirmedItem itemNum(String itemNum) {
			this.itemNum = itemNum;
			return this;
		}
		public ConfirmedItem fromBin(String fromBin) {
			this.fromBin = fromBin;
			return this;
		}
		public ConfirmedItem description(String description) {
			this.description = description;
			return this;
		}
		public ConfirmedItem commodity(String commodity) {
			this.commodity = commodity;
			return this;
		}
		public ConfirmedItem commodityGroup(String commodityGroup) {
			this.commodityGroup = commodityGroup;
			return this;
		}
		public ConfirmedItem unit(String unit) {
			this.unit = unit;
			return this;
		}
		public ConfirmedItem toSite(String toSite) {
			this.toSite = toSite;
			return this;
		}
		public ConfirmedItem toStoreroom(String toStoreroom) {
			this.toStoreroom = toStoreroom;
			return this;
		}
		public ConfirmedItem toBin(String toBin) {
			this.toBin = toBin;
			return this;
		}
		public ConfirmedItem poLineNum(String poLineNum) {
			this.poLineNum = poLineNum;
			return this;
		}
		/**
		 * Replaces the list reference instead of copying, so the caller's list and the item share
		 * later changes.
		 */
		public ConfirmedItem assets(ArrayList<ConfirmedAsset> assets) {
			this.assets = assets;
			return this;
		}
		public ConfirmedItem conditionCode(String conditionCode) {
			this.conditionCode = conditionCode;
			return this;
		}
		public ConfirmedItem lotType(String lotType) {
			this.lotType = lotType;
			return this;
		}
		public ConfirmedItem lotNum(String lotNum) {
			this.lotNum = lotNum;
			return this;
		}
		public ConfirmedItem toConditionCode(String toConditionCode) {
			this.toConditionCode = toConditionCode;
			return this;
		}
		public ConfirmedItem toLot(String toLot) {
			this.toLot = toLot;
			return this;
		}
		/**
		 * Stores into location; the parameter name issuedLocation is not the field name.
		 */
		public ConfirmedItem location(String issuedLocation) {
			this.location = issuedLocation;
			return this;
		}
		public ConfirmedItem glAccount(String glAccount) {
			this.glAccount = glAccount;
			return this;
		}
		public ConfirmedItem assetNum(String assetNum) {
			this.assetNum = assetNum;
			return this;
		}
		public ConfirmedItem woNum(String woNum) {
			this.woNum = woNum;
			return this;
		}
		public ConfirmedItem qty(double qty) {
			this.qty = qty;
			return this;
		}

		/**
		 * binQty is stored in curBal; no separate binQty field exists.
		 */
		public ConfirmedItem binQty(double binQty) {
			this.curBal = binQty;
			return this;
		}
		public ConfirmedItem plannedQty(double plannedQty) {
			this.plannedQty = plannedQty;
			return this;
		}
		public ConfirmedItem issuedQty(double issuedQty) {
			this.issuedQty = issuedQty;
			return this;
		}
		public ConfirmedItem receivedQty(double receivedQty) {
			this.receivedQty = receivedQty;
			return this;
		}
		public ConfirmedItem toReceiveQty(double toReceiveQty) {
			this.toReceiveQty = toReceiveQty;
			return this;
		}
		public ConfirmedItem availableBalance(double availableBalance)
		{
			this.availableBalance = availableBalance;
			return this;
		}
		public ConfirmedItem matUseTransIdLocal(long matUseTransIdLocal) {
			this.matUseTransIdLocal = matUseTransIdLocal;
			return this;
		}
		public ConfirmedItem inventoryIdLocal(long inventoryIdLocal) {
			this.inventoryIdLocal = inventoryIdLocal;
			return this;
		}
		public ConfirmedItem invReserveIdLocal(long invReserveIdLocal) {
			this.invReserveIdLocal = invReserveIdLocal;
			return this;
		}
		public ConfirmedItem itemId(long itemId) {
			this.itemId = itemId;
			return this;
		}
		public ConfirmedItem balanceId(long balanceId) {
			this.balanceId = balanceId;
			return this;
		}
		public ConfirmedItem rotating(boolean rotating) {
			this.rotating = rotating;
			return this;
		}
		public ConfirmedItem conditionEnabled(boolean conditionEnabled) {
			this.conditionEnabled = conditionEnabled;
			return this;
		}
		public ConfirmedItem imgLibId(long imgLibId) {
			this.imgLibId = imgLibId;
			return this;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(fromSite);
			dest.writeString(fromStoreroom);
			dest.writeString(itemNum);
			dest.writeString(fromBin);
			dest.writeString(description);
			dest.writeString(commodity);
			dest.writeString(commodityGroup);
			dest.writeString(toSite);
			dest.writeString(toStoreroom);
			dest.writeString(toBin);
			dest.writeString(toConditionCode);
			dest.writeString(toLot);
			dest.writeString(unit);
			dest.writeString(poLineNum);
			dest.writeString(conditionCode);
			dest.writeString(lotType);
			dest.writeString(lotNum);
			dest.writeString(location);
			dest.writeString(glAccount);
			dest.writeString(assetNum);
			dest.writeString(woNum);
			dest.writeDouble(qty);
			dest.writeDouble(curBal);
			dest.writeDouble(plannedQty);
			dest.writeDouble(issuedQty);
			dest.writeDouble(receivedQty);
			dest.writeDouble(toReceiveQty);
			dest.writeDouble(availableBalance);
			dest.writeLong(matUseTransIdLocal);
			dest.writeLong(inventoryIdLocal);
			dest.writeLong(invReserveIdLocal);
			dest.writeString(resType);
			dest.writeLong(itemId);
			dest.writeLong(balanceId);
			dest.writeLong(imgLibId);
			// Encodes each boolean as 1 or 0 because no boolean write is used here.
			dest.writeByte((byte) (conditionEnabled ? 1 : 0));
			dest.writeByte((byte) (rotating ? 1 : 0));
			// writeList writes each ConfirmedAsset through its own Parcelable writeToParcel.
			dest.writeList(assets);
		}
		/**
		 * Used when getParcelableArrayList or getParcelable rebuilds items from a Bundle.
		 */
		public static final Creator<ConfirmedItem> CREATOR = new Creator<ConfirmedItem>() {
			@Override
			public ConfirmedItem createFromParcel(Parcel in) {
				return new ConfirmedItem(in);
			}
			@Override
			public ConfirmedItem[] newArray(int size) {
				return new ConfirmedItem[size];
			}
		};
	}
	/**
	 * Implemented by the screen that shows the list. The container calls the no-argument refresh
	 * after add, clear, load and undo, calls refreshLayoutRemovedItem after remove, and calls the
	 * single-item refresh through updateFragmentView(item).
	 */
	public interface ConfirmedItemHolder {
		void refreshFragmentLayout();
		void refreshFragmentLayout(ConfirmedItem issuedItem);
		void refreshLayoutRemovedItem(ConfirmedItem object);
		ConfirmedItemContainer getConfirmedItemsContainer();
	}
}
