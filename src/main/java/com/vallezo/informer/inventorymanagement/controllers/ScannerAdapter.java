/*
 * Shows a list of Scanner records in a RecyclerView, one row per scanner, and turns each row's
 * stored type string into a display name, description and icon. setData swaps the backing list,
 * and onBindViewHolder hands each Scanner to its ScannerViewHolder, which fills the row and
 * installs a click listener. Tapping a row whose type has a setup screen opens that fragment,
 * either through the hosting PreferenceActivity or by replacing a container in a plain Activity
 * and adding it to the back stack. Any other type shows a long toast saying setup is unsupported.
 * The Context given at construction supplies strings, drawables and fragment navigation.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Scanner;
import com.vallezo.informer.inventorymanagement.ui.SocketMobileSetupFragment;

import java.util.ArrayList;
import java.util.List;

public class ScannerAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {
    /**
     * Every row, whatever its scanner type, is inflated from this one layout, so
     * onCreateViewHolder ignores its viewType argument.
     */
    private static final int resourceId = R.layout.row_scanner;
    private List<Scanner> scannerList = new ArrayList<>();
    /**
     * Kept because the click handler picks its navigation path by whether this context is a
     * PreferenceActivity or a plain Activity.
     */
    private Context mContext;

    public ScannerAdapter(Context context) {
        super();
        mContext = context;
    }

    /**
     * Stores the caller's list reference rather than a copy, so getItemCount and binding read
     * whatever that list holds.
     */
    public void setData(List<Scanner> data) {
        scannerList = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(resourceId, parent, false);
        // The adapter's context is passed on, not the parent's, so every holder navigates through
        // the activity the adapter was built with.
        return new ScannerViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ScannerViewHolder instances.
        ScannerViewHolder scannerViewHolder = (ScannerViewHolder)holder;
        scannerViewHolder.updateInfo(scannerList.get(position));
    }

    @Override
    public int getItemCount() {
        return scannerList.size();
    }

    public final class ScannerViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout layout;
        private final TextView name, description;
        private final ImageView image;

        private Context mContext;

        /**
         * Rewritten on every bind. The click listener reads scannerType and scannerName from these
         * fields when tapped, so a recycled holder acts on the scanner it was last bound to.
         */
        private String scannerType, scannerName, scannerDescription;
        private Drawable scannerImage;

        ScannerViewHolder(View view, Context context) {
            super(view);

            layout = (RelativeLayout) view.findViewById(R.id.row_scanner_layout);
            name = (TextView)view.findViewById(R.id.row_scanner_type);
            description = (TextView)view.findViewById(R.id.row_scanner_description);
            image = (ImageView)view.findViewById(R.id.row_scanner_image);

            mContext = context;
        }

        /**
         * Resolves name, description and icon from the type string, writes them into the row, and
         * then replaces the row's click listener.
         */
        void updateInfo(Scanner scanner) {
            scannerType = scanner.getScannerType();

            // A switch on a String compares with equals, so matching is case-sensitive, and a null
            // type throws NullPointerException.
            switch(scannerType) {
                case "socket-mobile":
                    scannerName = mContext.getString(R.string.socket_mobile_name);
                    scannerDescription = mContext.getString(R.string.socket_mobile_description);
                    scannerImage = ResourcesCompat.getDrawable(
                            mContext.getResources(),
                            R.drawable.ic_socketmobile,
                            null); // no theme
                    break;
                case "symbol-tc70":
                    scannerName = mContext.getString(R.string.symbol_tc70_name);
                    scannerDescription = mContext.getString(R.string.symbol_tc70_description);
                    // no specific image yet
                    scannerImage = null;
                    break;
                // Unknown types get a placeholder name and no image. That sends them to the tinted
                // generic icon below and to the unsupported toast on tap.
                default:
                    scannerName = "(Unrecognized)"; // TODO: move to resources
                    scannerDescription = "";
                    scannerImage = null;
            }

            name.setText(scannerName);
            description.setText(scannerDescription);
            // The color filter is cleared before a real drawable is shown because holders are
            // recycled. A row that earlier showed the tinted fallback would otherwise tint this
            // image as well.
            if (scannerImage != null) {
                image.clearColorFilter();
                image.setImageDrawable(scannerImage);
            } else { // TODO: Add a specific icon for Symbol TC70 and remove these lines
                // Used for every type that supplied no drawable: the generic barcode icon, tinted
                // with the dark icon color.
                image.setImageResource(R.drawable.ic_barcode_scan);
                image.setColorFilter(ContextCompat.getColor(mContext, R.color.dark_icon_color));
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(scannerType) {
                        case "socket-mobile":
                            Fragment detailFragment = new SocketMobileSetupFragment();
                            // Fragment transition setters exist only from API 21, so older devices
                            // open the fragment without a fade.
                            if (Build.VERSION.SDK_INT >= 21) {
                                detailFragment.setEnterTransition(new Fade().setDuration(100));
                                detailFragment.setExitTransition(new Fade().setDuration(100));
                            }

                            // PreferenceActivity is tested first because it is also an Activity.
                            // Passing true to startPreferenceFragment pushes the fragment onto the
                            // back stack. A context that is neither kind does nothing on tap.
                            if (mContext instanceof PreferenceActivity) {
                                ((PreferenceActivity) ScannerAdapter.ScannerViewHolder.this.mContext).startPreferenceFragment(detailFragment, true);
                            } else if (mContext instanceof Activity) {
                                // A plain Activity must contain a view with id
                                // scanner_content_container. The fragment replaces that view's
                                // content and goes on the back stack under a fixed name, so Back
                                // returns to the list.
                                FragmentTransaction transaction = ((Activity)mContext).getFragmentManager().beginTransaction();
                                transaction.replace(R.id.scanner_content_container, detailFragment, "SocketMobileSetupFragment");
                                transaction.addToBackStack("SocketMobileSetupFragment");
                                transaction.commit();
                            }
                            break;
                        default:
                            // The unsupported message is formatted with scannerName, so an unknown
                            // type shows the placeholder name in the toast.
                            Toast.makeText(ScannerAdapter.ScannerViewHolder.this.mContext, mContext.getString(R.string.generic_scanner_setup_unsupported,scannerName), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
