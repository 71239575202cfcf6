/*
 * Supplies dashboard buttons to an AdapterView. Each button is built from a DashboardButtonInfo
 * that holds a title, info text, an icon resource, a click listener and a pending flag. getView
 * inflates a new row view or reuses one, then copies one info object into it. setButtonText and
 * setButtonPendingState change matching entries in place, found by header, and then ask the view
 * to redraw.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;

import java.util.List;

public class DashboardAdapter extends BaseAdapter {

    /**
     * Provides the information required to display the button
     */
    public static class DashboardButtonInfo {
        public String header;
        public String info;
        public int imageResource;
        public View.OnClickListener onClickListener;
        public boolean pending;
    }

    /**
     * Shared with the caller by reference; the setters below change these objects directly.
     */
    private List<DashboardButtonInfo> buttoninfo;

    public DashboardAdapter(List<DashboardButtonInfo> buttonInfo) {
        this.buttoninfo = buttonInfo;
    }

    public void setButtonInfo(List<DashboardButtonInfo> buttonInfo) {
        this.buttoninfo = buttonInfo;
        // Marks the old data as no longer valid, since the whole list has been replaced rather
        // than edited.
        this.notifyDataSetInvalidated();
    }

    public void setButtonText(final String header, final String newtext) {
        // Every entry whose header equals the given one is updated, so duplicate headers all
        // change. If nothing matches, the list stays as it is but a redraw is still requested.
        for (DashboardButtonInfo info : this.buttoninfo) {
            if (info.header.equals(header)) {
                info.info = newtext;
            }
        }

        this.notifyDataSetChanged();
    }

    public void setButtonPendingState(final String header, final boolean pendingState) {
        for (DashboardButtonInfo info : this.buttoninfo) {
            if (info.header.equals(header)) {
                info.pending = pendingState;
            }
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return buttoninfo.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, final View convertView, final ViewGroup parent) {

        View view = convertView;

        // A non-null convertView is a recycled row that can be refilled; a new layout is inflated
        // only when none is offered.
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(resourceId, parent, false);
        }

        final DashboardButtonInfo info = buttoninfo.get(pos);

        final TextView header = view.findViewById(R.id.dashboard_button_title);
        header.setText(info.header);

        final ImageView imageView = view.findViewById(R.id.dashboard_button_icon_image);
        final Drawable image = ResourcesCompat.getDrawable(view.getResources(), info.imageResource, null);
        imageView.setImageDrawable(image);

        final TextView text = view.findViewById(R.id.dashboard_button_text);
        text.setText(info.info);

        final ImageView pendingIcon = view.findViewById(R.id.dashboard_pending_icon);
        // Visibility is set both ways because a reused view may still show the pending icon of a
        // different button.
        pendingIcon.setVisibility(info.pending ? View.VISIBLE : View.GONE);

        // Setting the listener on every call replaces the one left over from whichever button this
        // view showed before.
        view.setOnClickListener(info.onClickListener);

        return view;
    }
    private static final int resourceId = R.layout.dashboard_button;

}
