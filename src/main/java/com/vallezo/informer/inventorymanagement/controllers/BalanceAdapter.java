/*
 * Drives a RecyclerView list that mixes four kinds of rows: text headers, planned-material
 * headers, planned-material item rows and other balance rows. Callers build BalanceListEntry
 * objects, each tagged with a type constant, and pass the list to setData. getItemViewType returns
 * that tag, so onCreateViewHolder inflates the matching layout and onBindViewHolder casts the
 * holder to the matching class. The showBins flag fixed at construction goes to each balance
 * holder's bind. Clicks on balance and planned-item rows cast the host activity to
 * SelectBalanceFragment.BalanceReceiver and hand it the bound Balance, the image, one text view
 * and the adapter position.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.ui.SelectBalanceFragment;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;

import java.util.ArrayList;
import java.util.List;

import static com.vallezo.informer.inventorymanagement.utility.ActivityExtractor.getActivity;
import static com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition.enableItemDetailsTransition;

public class BalanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Layouts by entry type: resourceId serves OTHERBALANCE, headerResourceId serves HEADER, and
     * the two planned-material layouts serve PLANNEDBALANCE_HEADER and PLANNEDBALANCE_ITEM.
     */
    private static final int resourceId = R.layout.row_balance;
    private static final int headerResourceId = R.layout.row_items_header;
    private static final int plannedMatHeaderResId = R.layout.row_plannedmaterial_header;
    private static final int plannedMatItemResId = R.layout.row_plannedmaterial_item;

    private List<BalanceListEntry> balances = new ArrayList<>();
    /**
     * The only constructor overwrites this default, and there is no setter, so the value is fixed
     * for the adapter's life.
     */
    private boolean showBins = true;


    public BalanceAdapter(boolean showBins) {
        this.showBins = showBins;
    }

    /**
     * Keeps the caller's list reference, not a copy, and calls no notify method, so the caller
     * must notify the adapter after swapping or editing the list. A null list makes getItemCount
     * throw.
     */
    public void setData(List<BalanceListEntry> data) {
        this.balances = data;
    }

    public List<BalanceListEntry> getData() {
        return balances;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v = null;

        // viewType is the entry's type field as returned by getItemViewType, and each of the four
        // constants maps to one layout and one holder class; onBindViewHolder's casts depend on
        // that pairing.
        switch (viewType) {
            case BalanceListEntry.HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(headerResourceId, parent, false);
                vh = new BalanceHeaderViewHolder(v);
                break;
            case BalanceListEntry.PLANNEDBALANCE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(plannedMatHeaderResId, parent, false);
                vh = new PlannedMaterialHeaderViewHolder(v);
                break;
            case BalanceListEntry.PLANNEDBALANCE_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(plannedMatItemResId, parent, false);
                vh = new PlannedMaterialItemViewHolder(v);
                break;
            case BalanceListEntry.OTHERBALANCE:
                v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
                vh = new BalanceViewHolder(v);
                break;
            default:
                // Reached for a type outside 1 to 4, which the two-argument BalanceListEntry
                // constructor accepts unchecked; for example, type 5 fails here when its row is
                // first created.
                throw new IllegalArgumentException(String.format("onCreateViewHolder:  Unknown BalanceListEntry type.  Value = %d", viewType));
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        BalanceListEntry balanceEntry = balances.get(position);

        // Switches on the same type field that picked the holder class in onCreateViewHolder, so
        // each cast below matches the holder class created for that type.
        switch (balanceEntry.type) {
            case BalanceListEntry.HEADER:
                ((BalanceHeaderViewHolder) holder).setHeaderText(balanceEntry.text);
                break;
            case BalanceListEntry.PLANNEDBALANCE_HEADER:
                ((PlannedMaterialHeaderViewHolder) holder).setBalanceModel(balanceEntry.model, showBins);
                break;
            case BalanceListEntry.PLANNEDBALANCE_ITEM:
                ((PlannedMaterialItemViewHolder) holder).setBalanceModel(balanceEntry.model, showBins);
                break;
            case BalanceListEntry.OTHERBALANCE:
                ((BalanceViewHolder) holder).setBalanceModel(balanceEntry.model, showBins);
                break;
            default:
                throw new IllegalArgumentException(String.format("onCreateViewHolder:  Unknown BalanceListEntry type.  Value = %d", balanceEntry.type));
        }

    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView pools holders by this value, so a recycled holder is only rebound to an
        // entry of the same type.
        return balances.get(position).type;
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    /**
     * Returns true only when the balance has an inventory record with a non-empty issueUnit and
     * the app configuration enables units. For example, issueUnit "EA" with units enabled gives
     * true, while an empty issueUnit gives false. The bind methods rely on a true result before
     * reading inventory.issueUnit. The activity's application must be an IIMApplication, or the
     * cast throws.
     */
    private static boolean shouldShowUnits(Balance balance, Activity activity) {
        IIMApplication app = (IIMApplication) activity.getApplication();
        ApplicationConfiguration applicationConfig = app.getApplicationConfig();

        return (balance.inventory != null
             && !TextUtils.isEmpty(balance.inventory.issueUnit)
             && applicationConfig.showUnits());
    }


    /**
     * One row of the list. HEADER entries use only text, and the other types use only model.
     */
    public static class BalanceListEntry {
        public static final int HEADER = 1;
        public static final int PLANNEDBALANCE_HEADER = 2;
        public static final int PLANNEDBALANCE_ITEM = 3;
        public static final int OTHERBALANCE = 4;

        /**
         * Package-private and written by the constructors, it is read both for choosing the holder
         * class and for binding.
         */
        int type;
        public String text;
        public Balance model;

        public BalanceListEntry(String headerText) {
            this.type = HEADER;
            this.text = headerText;
        }

        /**
         * Without an explicit type, a balance becomes an OTHERBALANCE row.
         */
        public BalanceListEntry(Balance balance) {
            this.type = OTHERBALANCE;
            this.model = balance;
        }

        /**
         * balanceType is not validated. A value outside the four constants only fails when the
         * adapter creates or binds that row.
         */
        public BalanceListEntry(Balance balance, int balanceType) {
            this.type = balanceType;
            this.model = balance;
        }
    }

    /**
     * Holder for HEADER rows. It shows just the entry's text.
     */
    private static class BalanceHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerText;

        public BalanceHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            this.headerText = (TextView) itemView.findViewById(R.id.row_item_header);
        }

        public void setHeaderText(String extraTitle) {
            this.headerText.setText(extraTitle);
        }

    }


    /**
     * Holder for OTHERBALANCE rows, showing the full balance. It keeps the bound model so that
     * onClick can report it.
     */
    private static class BalanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView name;
        private final TextView bin;
        private final TextView quantity;
        private final TextView plannedQty;
        private final TextView item;
        private final TextView conditionCode;
        private final TextView lotNum;
        private final TextView unit;
        /**
         * Replaced on every bind. It stays null until the first bind, and onClick passes it as it
         * stands.
         */
        private Balance model;

        public final ImageView image;

        @SuppressLint("CutPasteId")
        BalanceViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.row_balance_name);
            bin = (TextView) view.findViewById(R.id.row_balance_bin);
            quantity = (TextView) view.findViewById(R.id.row_balance_quantity);
            plannedQty = (TextView) view.findViewById(R.id.row_balance_planned);
            conditionCode = (TextView) view.findViewById(R.id.row_balance_condition_code);
            lotNum = (TextView) view.findViewById(R.id.row_balance_lotnum);
            image = (ImageView) view.findViewById(R.id.row_balance_image);
            item = (TextView) view.findViewById(R.id.row_balance_item);
            unit = (TextView) view.findViewById(R.id.row_balance_unit);
            view.setOnClickListener(this);
        }

        void setBalanceModel(Balance model, boolean displayBins) {

            this.model = model;

            // The activity comes from the image view's context and is used only to reach the
            // application configuration.
            boolean showUnits = shouldShowUnits(model, getActivity(this.image));

            // Only name and item are null-checked. The other views are used directly, so the row
            // layout must contain them.
            if (this.name != null) {
                this.name.setText(this.model.item.description);
            }
            if (this.item != null) {
                this.item.setText(this.model.itemNum);
            }
            // When displayBins is false the bin view is left untouched. Because the flag is fixed
            // per adapter, either every balance row sets its bin or none does.
            if (displayBins) {
                // A null or empty binNum shows the no_bin string in italics.
                if (TextUtils.isEmpty(this.model.binNum)) {
                    this.bin.setText(R.string.no_bin);
                    this.bin.setTypeface(null, Typeface.ITALIC);
                } else {
                    // The default-bin caption is added only when the balance's bin equals the
                    // inventory's bin. For example, "A1" against "A1" gives "A1 " plus the
                    // caption, while "B2" against "A1" gives "B2 " with an empty caption.
                    String captionText = (this.model.binNum != null
                            && this.model.inventory != null
                            && this.model.inventory.binNum != null
                            && this.model.binNum.equals(this.model.inventory.binNum))
                            ? getActivity(this.bin).getResources().getString(R.string.altbalance_defaultbin_caption)
                            : "";

                    this.bin.setText(this.model.binNum + " " + captionText);
                    // The typeface is reset because a recycled holder may still be italic from an
                    // earlier no-bin row.
                    this.bin.setTypeface(null, Typeface.NORMAL);
                }
            }

            // Fills curBal through the format string resource. For rotating items the text is
            // overwritten further down.
            this.quantity.setText(String.format(this.quantity.getContext().getResources().getString(R.string.balance_quantity_format_blank), this.model.curBal));

            // The unit view is hidden, not just emptied, when units are off, so a recycled row
            // drops a unit shown earlier.
            if (showUnits) {
                this.unit.setVisibility(View.VISIBLE);
                this.unit.setText(this.model.inventory.issueUnit);
            } else {
                this.unit.setVisibility(View.GONE);
            }
            // A null plannedQty hides the field. Otherwise the format with the unit is used only
            // when shouldShowUnits confirmed that issueUnit exists.
            if (this.model.plannedQty != null) {
                this.plannedQty.setVisibility(View.VISIBLE);
                if (showUnits) {
                    this.plannedQty.setText(this.plannedQty.getResources().getString(R.string.planned_quantity_with_unit, this.model.plannedQty, this.model.inventory.issueUnit));
                } else {
                    this.plannedQty.setText(this.plannedQty.getResources().getString(R.string.planned_quantity, this.model.plannedQty) );
                }
            } else {
                this.plannedQty.setVisibility(View.GONE);
            }
            // A null condition code is set to "" rather than skipped, so text from a recycled row
            // does not linger. The lot number below follows the same rule.
            if (this.model.item.conditionEnabled) {
                this.conditionCode.setVisibility(View.VISIBLE);
                if (this.model.conditionCode != null) {
                    this.conditionCode.setText(this.model.conditionCode);
                } else {
                    this.conditionCode.setText("");
                }
            } else {
                this.conditionCode.setVisibility(View.GONE);
            }
            // The literal comes first, so a null lotType simply hides the lot field.
            if ("LOT".equals(model.item.lotType)) {
                this.lotNum.setVisibility(View.VISIBLE);
                if (this.model.lotNum != null) {
                    this.lotNum.setText(this.model.lotNum);
                } else {
                    this.lotNum.setText("");
                }
            } else {
                this.lotNum.setVisibility(View.GONE);
            }
            // For rotating items the quantity becomes an asset count. curBal is truncated to int,
            // so 3.0 shows 3 and 2.9 shows 2.
            if (this.model.item.rotating) {
                this.quantity.setText(this.quantity.getResources().getString(R.string.num_assets, (int) this.model.curBal.doubleValue()));
            }

            // Loads the item's image by its imglibid through the ImgMgr singleton, with ic_image
            // as the fallback drawable.
            ImgMgr.get().picassoLoadUsingImgLibId(this.image, model.item.imglibid, R.drawable.ic_image, true);

            // Hands the image, the name view and the current position to
            // enableItemDetailsTransition. onClick later passes the same views to the receiver.
            enableItemDetailsTransition(this.image, this.name,getAdapterPosition());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The host activity must implement BalanceReceiver, or this cast throws
            // ClassCastException.
            SelectBalanceFragment.BalanceReceiver target = (SelectBalanceFragment.BalanceReceiver) getActivity(v);
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data is changing.
            target.onBalanceSelected(this.model, this.image, this.name, getAdapterPosition());
        }
    }

    /**
     * Holder for PLANNEDBALANCE_HEADER rows. It shows description, item number and planned
     * quantity, has no click listener, and ignores the showBins argument.
     */
    private static class PlannedMaterialHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        private final TextView plannedQty;
        private final TextView item;
        private Balance model;

        @SuppressLint("CutPasteId")
        PlannedMaterialHeaderViewHolder(View view) {
            super(view);

            this.name = (TextView) view.findViewById(R.id.row_balance_name);
            this.plannedQty = (TextView) view.findViewById(R.id.row_balance_planned);
            this.item = (TextView) view.findViewById(R.id.row_balance_item);
        }

        void setBalanceModel(Balance model, boolean showBins) {

            this.model = model;

            // The activity is taken from the name view here, since this layout has no image.
            boolean showUnits = shouldShowUnits(model, getActivity(this.name));

            if (this.name != null) {
                this.name.setText(this.model.item.description);
            }
            if (this.item != null) {
                this.item.setText(this.model.itemNum);
            }
            // Uses the same planned-quantity rule as BalanceViewHolder: hidden when null, and
            // shown with the unit only when shouldShowUnits is true.
            if (this.model.plannedQty != null) {
                this.plannedQty.setVisibility(View.VISIBLE);
                if (showUnits) {
                    this.plannedQty.setText(this.plannedQty.getResources().getString(R.string.planned_quantity_with_unit, this.model.plannedQty, this.model.inventory.issueUnit));
                } else {
                    this.plannedQty.setText(this.plannedQty.getResources().getString(R.string.planned_quantity, this.model.plannedQty) );
                }
            } else {
                this.plannedQty.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Holder for PLANNEDBALANCE_ITEM rows. It binds like BalanceViewHolder but has no name, item
     * number or planned quantity, so the bin view takes the name view's place in the transition
     * and the click.
     */
    private static class PlannedMaterialItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView bin;
        private final TextView quantity;
        private final TextView unit;
        private final TextView conditionCode;
        private final TextView lotNum;
        private Balance model;

        public final ImageView image;

        @SuppressLint("CutPasteId")
        PlannedMaterialItemViewHolder(View view) {
            super(view);
            bin = (TextView) view.findViewById(R.id.row_balance_bin);
            quantity = (TextView) view.findViewById(R.id.row_balance_quantity);
            conditionCode = (TextView) view.findViewById(R.id.row_balance_condition_code);
            lotNum = (TextView) view.findViewById(R.id.row_balance_lotnum);
            unit = (TextView) view.findViewById(R.id.row_balance_unit);
            image = (ImageView) view.findViewById(R.id.row_balance_image);
            view.setOnClickListener(this);
        }

        void setBalanceModel(Balance model, boolean showBins) {

            this.model = model;

            boolean showUnits = shouldShowUnits(this.model, getActivity(this.image));

            // Bin text, default-bin caption and typeface reset follow the same rules as
            // BalanceViewHolder.setBalanceModel.
            if (showBins) {
                if (TextUtils.isEmpty(this.model.binNum)) {
                    this.bin.setText(R.string.no_bin);
                    this.bin.setTypeface(null, Typeface.ITALIC);
                } else {
                    String captionText = (this.model.binNum != null
                            && this.model.inventory != null
                            && this.model.inventory.binNum != null
                            && this.model.binNum.equals(this.model.inventory.binNum))
                            ? getActivity(this.bin).getResources().getString(R.string.altbalance_defaultbin_caption)
                            : "";

                    this.bin.setText(this.model.binNum + " " + captionText);
                    this.bin.setTypeface(null, Typeface.NORMAL);
                }
            }

            this.quantity.setText(String.format(this.quantity.getContext().getResources().getString(R.string.balance_quantity_format_blank), this.model.curBal));

            if (showUnits) {
                this.unit.setVisibility(View.VISIBLE);
                this.unit.setText(this.model.inventory.issueUnit);
            } else {
                this.unit.setVisibility(View.GONE);
            }

            if (this.model.item.conditionEnabled) {
                this.conditionCode.setVisibility(View.VISIBLE);
                if (this.model.conditionCode != null) {
                    this.conditionCode.setText(this.model.conditionCode);
                } else {
                    this.conditionCode.setText("");
                }
            } else {
                this.conditionCode.setVisibility(View.GONE);
            }
            if ("LOT".equals(model.item.lotType)) {
                this.lotNum.setVisibility(View.VISIBLE);
                if (this.model.lotNum != null) {
                    this.lotNum.setText(this.model.lotNum);
                } else {
                    this.lotNum.setText("");
                }
            } else {
                this.lotNum.setVisibility(View.GONE);
            }
            // For rotating items, curBal is truncated to an int asset count, for example 4.0 shows
            // 4.
            if (this.model.item.rotating) {
                this.quantity.setText(this.quantity.getResources().getString(R.string.num_assets, (int) this.model.curBal.doubleValue()));
            }

            ImgMgr.get().picassoLoadUsingImgLibId(this.image, model.item.imglibid, R.drawable.ic_image, true);

            // The bin view is passed here because this holder has no name view. onClick passes the
            // same view, so the two stay consistent.
            enableItemDetailsTransition(this.image, this.bin,getAdapterPosition());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            SelectBalanceFragment.BalanceReceiver target = (SelectBalanceFragment.BalanceReceiver) getActivity(v);
            // Relies on the host activity implementing BalanceReceiver, and passes the model from
            // the most recent bind.
            target.onBalanceSelected(this.model, this.image, this.bin, getAdapterPosition());
        }

    }
}
