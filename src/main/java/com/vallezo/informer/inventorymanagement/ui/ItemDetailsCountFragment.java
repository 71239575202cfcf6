/*
 * Shows one inventory balance for a physical count and collects the counted quantity. The host
 * supplies the balance through CountBalanceProvider and reports data readiness through
 * DataModelEvent.DataProvider. The view is filled on resume once data is ready, and again on every
 * DataModelEvent while the fragment is resumed. Typed text is parsed into the count field as it
 * changes. Completion, from the keyboard Done action or the base class, hands the balance and
 * count to the activity as a CountReceiver and then signals DetailsListener, while printing turns
 * the same balance into a label and opens printer discovery.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.CountAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.print.BarcodeMapper;
import com.vallezo.informer.inventorymanagement.print.PrinterDiscoveryActivity;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemDetailsCountFragment extends ItemDetailsBaseFragment {

    public ItemDetailsCountFragment() {
        // Turns off the base class's camera scanning for every instance of this screen.
        this.enableCameraScanning(false);
    }

    /**
     * The host implements this; updateView, print, getItem and complete cast the context or
     * activity to it, so a host without it makes those calls throw ClassCastException.
     */
    public interface CountBalanceProvider {
        Balance getCurrentBalanceToCount();
    }

    private LinearLayout lotLayout;
    private LinearLayout conditionLayout;
    private LinearLayout curbalLayout;
    private LinearLayout lastCountLayout;
    private TextView binNumTextView;
    private TextView curbalTextView;
    private TextView lastCountTextView;
    private TextView conditionTextView;
    private TextView lotTextView;
    private TextView curbalUnitTextView;
    private TextView lastCountUnitTextView;

    private EditText countEditText;
    /**
     * Holds the last successfully parsed value from countEditText; it is not reset when the field
     * is emptied.
     */
    private double count;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reveals the count widget inside the view built by the base class.
        view.findViewById(R.id.itemdetails_count_widget).setVisibility(View.VISIBLE);

        countEditText = (EditText) view.findViewById(R.id.itemdetails_count);

        lotLayout = (LinearLayout) view.findViewById(R.id.itemdetails_count_lotnum_layout);
        conditionLayout = (LinearLayout) view.findViewById(R.id.itemdetails_count_conditioncode_layout);
        curbalLayout = (LinearLayout) view.findViewById(R.id.itemdetails_count_curbal_layout);
        lastCountLayout = (LinearLayout) view.findViewById(R.id.itemdetails_count_physcnt_layout);

        binNumTextView = (TextView) view.findViewById(R.id.itemdetails_count_binnum);
        curbalTextView = (TextView) view.findViewById(R.id.itemdetails_count_curbal);
        lastCountTextView = (TextView) view.findViewById(R.id.itemdetails_count_physcnt);
        conditionTextView = (TextView) view.findViewById(R.id.itemdetails_count_conditioncode);
        lotTextView = (TextView) view.findViewById(R.id.itemdetails_count_lotnum);
        curbalUnitTextView = (TextView) view.findViewById(R.id.itemdetails_count_curbalunit);
        lastCountUnitTextView = (TextView) view.findViewById(R.id.itemdetails_count_physcntunit);

        // Keyboard Done submits the count directly; returning true consumes that action, and any
        // other action falls through to default handling.
        countEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    complete();
                    return true;
                }
                return false;
            }
        });

        // Gaining focus wipes the field so a new count is typed from scratch; count keeps its
        // previous value until new text parses.
        countEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    countEditText.setText("");
                }
            }
        });

        countEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, including the empty text set by the catch below, so
                // clearing the field leaves count unchanged and does not loop.
                if (s != null && !s.toString().isEmpty()) {
                    try {
                        ItemDetailsCountFragment.this.count = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        // Input such as "-" throws NumberFormatException: count drops to 0 and the
                        // field is emptied, which re-enters this method with empty text and stops
                        // at the check above.
                        ItemDetailsCountFragment.this.count = 0;
                        countEditText.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limit event delivery to the resumed
        // period; if data has not arrived yet, the next DataModelEvent fills the view instead.
        EventBus.getDefault().register(this);
        if (((DataModelEvent.DataProvider) getActivity()).isDataReady()) {
            updateView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideKeyboard(getContext());
        EventBus.getDefault().unregister(this);
    }

    @Override
    void print(String pattern) {
        // Printing stops with a toast when getItem is null because data is not ready, or when the
        // host has no balance.
        if (getItem() == null || ((CountBalanceProvider) getContext()).getCurrentBalanceToCount() == null) {
            Toast.makeText(getContext(), getString(R.string.item_not_loaded), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getContext(), PrinterDiscoveryActivity.class);
        // BarcodeMapper fills the pattern from the balance, and the resulting label travels to
        // PrinterDiscoveryActivity under the "Extra_Label" key.
        intent.putExtra("Extra_Label", BarcodeMapper.parseBalanceIntoLabel(pattern, ((CountBalanceProvider) getContext()).getCurrentBalanceToCount()));
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        // Any data model change redraws the whole view on the main thread.
        updateView();
    }

    @Override
    protected ItemDetails getItem() {
        // Returns null until the host reports data ready; setItemView and print receive that null
        // as no item.
        if (!((DataModelEvent.DataProvider) getActivity()).isDataReady()) {
            return null;
        }
        return new ItemDetails(((CountBalanceProvider) getContext()).getCurrentBalanceToCount());
    }

    @Override public void updateView() {
        super.setItemView(getItem());

        // The balance is dereferenced below without a null check, so this method needs the host to
        // have a balance available.
        Balance balance = ((CountBalanceProvider) getContext()).getCurrentBalanceToCount();

        // A balance without a bin number shows the no_bin text instead of an empty label.
        binNumTextView.setText(balance.binNum == null ? getString(R.string.no_bin) : balance.binNum);

        ApplicationConfiguration applicationConfig =
                ((IIMApplication) getActivity().getApplication()).getApplicationConfig();
        // The current balance and last count rows each follow their own configuration switch;
        // hidden rows use GONE so they take no space.
        if (applicationConfig.showCurBal()) {
            curbalTextView.setText(getString(R.string.double_value, balance.curBal));
            curbalLayout.setVisibility(View.VISIBLE);
        } else {
            curbalLayout.setVisibility(View.GONE);
        }

        if (applicationConfig.showLastCount()) {
            lastCountTextView.setText(getString(R.string.double_value, balance.count));
            lastCountLayout.setVisibility(View.VISIBLE);
        } else {
            lastCountLayout.setVisibility(View.GONE);
        }

        if (balance.item.conditionEnabled) {
            conditionTextView.setText(balance.conditionCode);
            conditionLayout.setVisibility(View.VISIBLE);
        } else {
            conditionLayout.setVisibility(View.GONE);
        }

        // The lot row appears only when the lot type is exactly "LOT"; a null lot type compares
        // false here without an exception.
        if ("LOT".equals(balance.item.lotType)) {
            lotTextView.setText(balance.lotNum);
            lotLayout.setVisibility(View.VISIBLE);
        } else {
            lotLayout.setVisibility(View.GONE);
        }

        // Both unit labels share the inventory issue unit. They appear only when units are
        // enabled, inventory is present and the unit is non-empty; otherwise both are hidden
        // together.
        if (applicationConfig.showUnits() && balance.inventory != null
                && !TextUtils.isEmpty(balance.inventory.issueUnit)) {
            curbalUnitTextView.setVisibility(View.VISIBLE);
            lastCountUnitTextView.setVisibility(View.VISIBLE);
            curbalUnitTextView.setText(balance.inventory.issueUnit);
            lastCountUnitTextView.setText(balance.inventory.issueUnit);
        } else {
            curbalUnitTextView.setVisibility(View.GONE);
            lastCountUnitTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void complete() {
        // The text is checked instead of count, so a field emptied after an earlier valid entry is
        // rejected rather than submitting the stale value. When text is present, the activity
        // receives the balance and count first, and only then is DetailsListener told the details
        // are complete.
        if (countEditText.getText() == null || countEditText.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), R.string.count_required, Toast.LENGTH_LONG).show();
        } else {
            ((CountAdapter.CountReceiver) getActivity()).receiveCount(
                    ((CountBalanceProvider) getActivity()).getCurrentBalanceToCount(),
                    this.count);
            ((ItemDetailsBaseFragment.DetailsListener) getContext()).onDetailsComplete();
        }
    }

    /**
     * clearFocus and setEntryFocus let the base class move focus away from and onto the count
     * field; gaining focus through setEntryFocus also clears the field through the focus listener.
     */
    @Override
    protected void clearFocus() {
        countEditText.clearFocus();
    }
    @Override
    protected void setEntryFocus() {
        countEditText.requestFocus();
    }
    /**
     * This screen always offers the completion action.
     */
    @Override
    protected boolean showCompletionOption() {
        return true;
    }
}
