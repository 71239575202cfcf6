/*
 * Shows one row per confirmed item in a vertical list and keeps each row in step with the host
 * activity's item container. refreshLayout() rebuilds every row from the container and records
 * each row's view holder in a map keyed by item; the single-item overloads look that holder up to
 * rebind or remove one row. setData decides which fields a row shows, from the item and from the
 * host's show* flags. The host activity is cast to both ConfirmedItemContainer.ConfirmedItemHolder
 * and ConfirmedItemsListener without a check, so it must implement both. Deleting a row goes
 * through the container and offers an undo snackbar.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class ConfirmedItemFragment extends Fragment {
	public static final String BUNDLE_SAVED_STATE = "SavedState";

	private static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;

	/**
	 * Inflated root of fragment_items; null before onCreateView and after onDetach, which makes
	 * refreshLayout() do nothing at those times.
	 */
	private LinearLayout layout;
	/**
	 * Maps each item to its row widgets and is replaced on every full refresh, so holders from an
	 * earlier build are dropped. Items that are equal by equals/hashCode share one entry, the
	 * later row overwriting the earlier.
	 */
	private HashMap<ConfirmedItemContainer.ConfirmedItem, ConfirmedItemViewHolder> viewHolders;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_items, container,
				false);
		// The inflated view is not attached yet, so getRootView() returns that view itself; the
		// layout's top element must be a LinearLayout or the cast throws.
		layout = (LinearLayout) rootView.getRootView();

		// build each item 's view
		refreshLayout();

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		layout = null;
		viewHolders = null;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Rows are already built in onCreateView, so with no saved state there is nothing to redo;
		// after a restore the rows are rebuilt from the container's current items.
		if (savedInstanceState == null)
			return;

		refreshLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Return focus to the first row
		if (layout.getChildAt(0) != null)
			layout.getChildAt(0).requestFocus();

		super.onPause();
	}

	/**
	 * Clears all rows and rebuilds them in container order. buildItemView registers each holder as
	 * it goes, so viewHolders is reset first to keep holders of removed views out of the map.
	 */
	public void refreshLayout() {
		if (layout == null)
			return;

		List<ConfirmedItemContainer.ConfirmedItem> items = ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity())
				.getConfirmedItemsContainer().getItems();
		layout.removeAllViews();

		viewHolders = new HashMap<>();

		for (final ConfirmedItemContainer.ConfirmedItem item : items) {
			layout.addView(buildItemView(item));
		}
	}

	/**
	 * Rebinds an already built row in place without inflating it again; an item that was not in
	 * the container at the last full refresh has no holder and only logs an error.
	 */
	public void refreshLayout(ConfirmedItemContainer.ConfirmedItem confirmedItem) {
		ConfirmedItemViewHolder root = viewHolders.get(confirmedItem);

		if (root == null) {
			LOGGER.error("{}: No viewholder for item",
					this.getClass().getName());
			return;
		}

		// update item's view
		setData(confirmedItem, root);
	}

	/**
	 * Detaches just the row view from layout; the container itself is not changed here.
	 */
	public void refreshLayoutRemovedItem(ConfirmedItemContainer.ConfirmedItem confirmedItem) {
		ConfirmedItemViewHolder root = viewHolders.get(confirmedItem);

		if (root == null) {
			LOGGER.error("{}: No viewholder for item",
					this.getClass().getName());
			return;
		}

		// remove item's view
		layout.removeView(root.root);
	}

	/**
	 * Inflates row_confirmed_item and binds its data. It wires the image and info box to open the
	 * details screen and the delete button to removal with undo, then registers the holder; the
	 * caller adds the returned view to layout.
	 */
	private View buildItemView(final ConfirmedItemContainer.ConfirmedItem confirmedItem) {
		final ConfirmedItemViewHolder vh = new ConfirmedItemViewHolder();
		vh.root = LayoutInflater.from(layout.getContext()).inflate(
				R.layout.row_confirmed_item, layout, false);

		vh.image = (ImageView) vh.root
				.findViewById(R.id.row_confirmed_item_image);
		vh.description = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_description);
		vh.bin = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_bin);
		vh.toStoreroom = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_to_storeroom);
		vh.toBin = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_to_bin);
		vh.toLot = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_to_lot);

        vh.conditionCode = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_condition_code);
		vh.lotNum = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_lotnum);
		vh.qty = (TextView) vh.root
                .findViewById(R.id.row_confirmed_item_qty);
		vh.assetNum = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_assetnum);
		vh.serialNum = (TextView) vh.root
				.findViewById(R.id.row_confirmed_item_serialnum);
		vh.infoBox = vh.root.findViewById(R.id.row_confirmed_item_info);

		// Populate the fields with data from confirmedItem
		setData(confirmedItem, vh);
		// View Listener for item details
		View.OnClickListener detailsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConfirmedItemsListener) getActivity()).openDetailsForItem(confirmedItem,
						vh.image, vh.description);
			}
		};

		vh.image.setOnClickListener(detailsClickListener);
		vh.infoBox.setOnClickListener(detailsClickListener);

		// Registers this row's image and description for the details transition, keyed by the
		// item's index in the container, for example 2 for the third item.
		ItemDetailTransition.enableItemDetailsTransition(vh.image,
				vh.description, ((ConfirmedItemContainer.ConfirmedItemHolder) getActivity())
						.getConfirmedItemsContainer().indexOf(confirmedItem));

		// Delete listener
		vh.root.findViewById(R.id.row_confirmed_item_delete)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyDeletionSnackbar(((ConfirmedItemsListener) getActivity())
								.getContentContainerResource(),
                                ((ConfirmedItemsListener) getActivity())
										.getDeletionString(),
								confirmedItem);
					}
				});

		// Registered last, so refreshLayout(item) and refreshLayoutRemovedItem can find this row
		// later.
		viewHolders.put(confirmedItem, vh);

		return vh.root;
	}

	/**
	 * Binds every field of a row from the item and the host's flags. Most branches set visibility
	 * explicitly, so calling it again on the same holder after the item changes replaces what the
	 * row showed before.
	 */
	private void setData(ConfirmedItemContainer.ConfirmedItem confirmedItem,
                         ConfirmedItemViewHolder vh) {
		// Populate fields
		ImgMgr.get().picassoLoadUsingImgLibId(vh.image,
				confirmedItem.imgLibId, R.drawable.ic_image, true);

		vh.description.setText(confirmedItem.description);

        // Condition Code
        if (confirmedItem.conditionEnabled && !TextUtils.isEmpty(confirmedItem.conditionCode)) {
            vh.conditionCode.setVisibility(View.VISIBLE);
            vh.conditionCode.setText(confirmedItem.conditionCode);
            vh.conditionCode.setText(getResources().getString(R.string.condition_code_label, confirmedItem.conditionCode));
        } else {
            vh.conditionCode.setVisibility(View.GONE);
        }

        // With the from-bin flag on, a missing bin still shows a row, in italics with the no_bin
        // text, rather than being hidden.
        if (((ConfirmedItemsListener) getActivity()).showFromBin()) {
            vh.bin.setVisibility(View.VISIBLE);
            if (confirmedItem.fromBin != null) {
                vh.bin.setText(
                        getResources().getString(R.string.bin_label, confirmedItem.fromBin));
                vh.bin.setTypeface(null, Typeface.NORMAL);
            } else {
                vh.bin.setText(getResources().getString(R.string.no_bin));
                vh.bin.setTypeface(null, Typeface.ITALIC);
            }
        } else {
            vh.bin.setVisibility(View.GONE);
        }

		// Rotating items show asset information in place of a quantity.
		if (confirmedItem.rotating) {
			vh.assetNum.setVisibility(View.VISIBLE);
			vh.qty.setVisibility(View.GONE);

			// A null and an empty asset list are treated alike, as a bold prompt to pick an asset.
			// One asset shows its number and serial, a null serial becoming an empty string; with
			// three assets the num_assets text is formatted with 3 and no serial is shown.
			if (confirmedItem.assets == null
					|| confirmedItem.assets.size() == 0) {
				vh.serialNum.setVisibility(View.GONE);
                vh.assetNum.setText(vh.qty.getResources()
                        .getString(R.string.tap_to_select_asset));
                vh.assetNum.setTypeface(null, Typeface.BOLD);
			} else {
				if (confirmedItem.assets.size() == 1) {
					ConfirmedItemContainer.ConfirmedAsset asset = confirmedItem.assets.get(0);
					vh.assetNum.setText(vh.qty.getResources().getString(
							R.string.asset_num_label, asset.getAssetNumber()));
					vh.serialNum.setVisibility(View.VISIBLE);
					vh.serialNum.setText(vh.qty.getResources().getString(
							R.string.serial_num_label,
							ObjUtils.defaultIfNull(asset.getSerialNumber(), "")));

				} else {
					vh.serialNum.setVisibility(View.GONE);
					vh.assetNum.setText(vh.qty.getResources().getString(
							R.string.num_assets, confirmedItem.assets.size()));
				}
                vh.assetNum.setTypeface(null, Typeface.NORMAL);
			}
		} else {
			vh.assetNum.setVisibility(View.GONE);
			vh.serialNum.setVisibility(View.GONE);

			// Zero or a negative quantity counts as not yet entered and shows a bold prompt.
			if (confirmedItem.qty <= 0) {
				vh.qty.setVisibility(View.VISIBLE);
				vh.qty.setText(vh.qty.getResources().getString(
						R.string.tap_to_select_quantity));
                vh.qty.setTypeface(null, Typeface.BOLD);
			} else {
				// A unit is printed only when it is neither empty nor "EACH": qty 5 with unit BOX
				// uses confirmed_item_balance with 5 and BOX, while qty 5 with EACH or no unit
				// uses confirmed_item_balance_blank with 5 alone.
				if (confirmedItem.unit != null
						&& !confirmedItem.unit.isEmpty()
						&& !"EACH".equals(confirmedItem.unit)) {
					vh.qty.setText(vh.qty.getResources().getString(
							R.string.confirmed_item_balance, confirmedItem.qty,
							confirmedItem.unit));
				} else {
					vh.qty.setText(vh.qty.getResources().getString(
							R.string.confirmed_item_balance_blank, confirmedItem.qty));
				}
                vh.qty.setTypeface(null, Typeface.NORMAL);
			}
		}

        String conditionCode = confirmedItem.conditionCode;
        if (confirmedItem.conditionEnabled && !TextUtils.isEmpty(conditionCode)) {
            vh.conditionCode.setVisibility(View.VISIBLE);
            vh.conditionCode.setText(getResources().getString(R.string.condition_code_label,conditionCode));
        } else {
            vh.conditionCode.setVisibility(View.GONE);
        }

		// Lot Number display - only required for items in lots, if not assigned
		// to a lot yet, not necessary to show empty field
		if ("LOT".equals(confirmedItem.lotType)
				&& !TextUtils.isEmpty(confirmedItem.lotNum)) {
			vh.lotNum.setVisibility(View.VISIBLE);

			vh.lotNum.setText(getResources().getString(R.string.lotnum_label,
					confirmedItem.lotNum));
		} else {
			vh.lotNum.setVisibility(View.GONE);
		}

		// An empty destination bin string is treated like null and shows the italic
		// no_destination_bin text.
		if (((ConfirmedItemsListener) getActivity()).showToBin()) {
			vh.toBin.setVisibility(View.VISIBLE);
			if (confirmedItem.toBin != null && !confirmedItem.toBin.isEmpty()) {
				vh.toBin.setText(getResources().getString(
						R.string.destination_bin_label, confirmedItem.toBin));
                vh.toBin.setTypeface(null, Typeface.NORMAL);
			} else {
				vh.toBin.setText(getResources().getString(R.string.no_destination_bin));
                vh.toBin.setTypeface(null, Typeface.ITALIC);
			}
		} else {
            vh.toBin.setVisibility(View.GONE);
		}

		// This block runs after the to-bin block and can override it: with no destination
		// storeroom chosen, the bin row is hidden even when showToBin() is true, and the storeroom
		// row becomes a bold select prompt.
		if (((ConfirmedItemsListener) getActivity()).showToStoreroom()) {
			vh.toStoreroom.setVisibility(View.VISIBLE);
			if (confirmedItem.toStoreroom == null) {
                vh.toBin.setVisibility(View.GONE);

				vh.toStoreroom.setText(getString(R.string.select_destination));
                vh.toStoreroom.setTypeface(null, Typeface.BOLD);
			} else {
				// Site and storeroom are joined with ">", so site S1 and storeroom CENTRAL give
				// "S1>CENTRAL".
				vh.toStoreroom.setText(getString(
						R.string.to_storeroom, confirmedItem.toSite + ">"
								+ confirmedItem.toStoreroom));
                vh.toStoreroom.setTypeface(null, Typeface.NORMAL);

				if (((ConfirmedItemsListener) getActivity()).showToBin()) {
					vh.toBin.setVisibility(View.VISIBLE);
					if (confirmedItem.toBin != null&& !confirmedItem.toBin.isEmpty()) {
						vh.toBin.setText(getString(
								R.string.destination_bin_label, confirmedItem.toBin));
					} else {
						vh.toBin.setText(getString(R.string.no_destination_bin));
					}
				} else {
                    vh.toBin.setVisibility(View.GONE);
				}
			}
		} else {
			vh.toStoreroom.setVisibility(View.GONE);
		}

		// The selectable flag is checked before showToLot(), and only LOT-type items get a
		// destination lot row; if neither flag is set, toLot's visibility is left as it was.
		if (((ConfirmedItemsListener) getActivity()).showToLotSelectable()) {
			if ("LOT".equals(confirmedItem.lotType)) {
				vh.toLot.setVisibility(View.VISIBLE);
				if (confirmedItem.toLot == null) {
					vh.toLot.setText(getString(R.string.select_lot));
                    vh.toLot.setTypeface(null, Typeface.BOLD);
				} else {
					vh.toLot.setText(getString(R.string.destination_lot_label,
							confirmedItem.toLot));
                    vh.toLot.setTypeface(null, Typeface.NORMAL);
				}
			} else {
                vh.toLot.setVisibility(View.GONE);
			}
		} else if (((ConfirmedItemsListener) getActivity()).showToLot()) {
			if ("LOT".equals(confirmedItem.lotType)) {
				vh.toLot.setVisibility(View.VISIBLE);
				// In the read-only mode a missing lot is shown with the empty_to_lot text instead
				// of a prompt.
				vh.toLot.setText(getString(R.string.destination_lot_label,
						ObjUtils.defaultIfNull(confirmedItem.toLot,
								getString(R.string.empty_to_lot))));
			} else {
                vh.toLot.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes the item from the container at once, before the snackbar appears, and does not touch
	 * the row view itself. Undo asks the container to restore the deleted item through
	 * undoDelete().
	 */
	private void notifyDeletionSnackbar(
			final int contentContainerResId,
			String deletionString,
			ConfirmedItemContainer.ConfirmedItem confirmedItem) {
		((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer()
				.remove(confirmedItem);

		Snackbar
				.make(getActivity().findViewById(contentContainerResId),
						deletionString, Snackbar.LENGTH_LONG)
				.setAction(getString(R.string.undo), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((ConfirmedItemContainer.ConfirmedItemHolder) getActivity()).getConfirmedItemsContainer()
								.undoDelete();

					}
				}).show();
	}

	/**
	 * Holds the widgets of one inflated row so setData can rebind it without repeating the
	 * findViewById lookups.
	 */
	private class ConfirmedItemViewHolder {
		private ImageView image;
		private TextView description;
		private TextView bin;
		private TextView toStoreroom;
		private TextView toBin;
		private TextView toLot;
        private TextView conditionCode;
		private TextView lotNum;
		private TextView qty;
		private TextView assetNum;
		private TextView serialNum;
		private View root;
		/**
		 * Clickable area that, like the image, opens the details screen for the row's item.
		 */
		private View infoBox;
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface ConfirmedItemsListener {
		void openDetailsForItem(
				ConfirmedItemContainer.ConfirmedItem confirmedItem,
				ImageView image, TextView description);

		boolean showToStoreroom();

		boolean showToBin();

		boolean showFromBin();

		boolean showToLot();

		boolean showToLotSelectable();

		boolean showToCondition();

		/**
		 * Id of the activity view the deletion snackbar is anchored to.
		 */
		int getContentContainerResource();

		String getDeletionString();
	}
}
