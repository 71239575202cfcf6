/*
 * Hosts a send tab and a receive tab in a ViewPager and forwards completion requests and bus
 * events to whichever tab is current. The selected index lives in page: it is read back from saved
 * state in onCreate, updated on page change and on resume, and saved in onSaveInstanceState. The
 * show methods read it to tell the host which fields apply. A page change also asks the hosting
 * ShipActivity to refresh, so the host must be that activity.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShipFragment extends AbstractCameraScanningFragment {

    /**
     * Page positions; the adapter maps SEND to the send tab and every other position to the
     * receive tab.
     */
    public static final int SEND = 0;
    public static final int RECEIVE = 1;
    public static final  String TAG_SHIP_FRAGMENT = "ShipFragment";
    private final String LAST_PAGE = "LastPage";
    /**
     * Mirrors the current tab and answers getPage and the show methods before the pager exists.
     */
    private               int             page = 0;
    FragmentPagerAdapter mAdapter;
    ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance != null && savedInstance.containsKey(LAST_PAGE)) {
            page = savedInstance.getInt(LAST_PAGE);
        }
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_ship, container, false);
        // Uses the child fragment manager so the tab fragments belong to this fragment.
        mAdapter = new FragPageAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) view.findViewById(R.id.ship_viewpager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Set before requestUpdate so the show methods already reflect the new tab when
                // the activity refreshes.
                page = position;
                ((ShipActivity)getActivity()).requestUpdate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setAdapter(mAdapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
        return view;
    }

    /**
     * Prefers the pager's live position and falls back to the stored page before the view is
     * created.
     */
    public int getPage() {
        if (mViewPager == null) {
            return page;
        } else {
            return mViewPager.getCurrentItem();
        }
    }

    private class FragPageAdapter extends FragmentPagerAdapter {

        FragPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == SEND) {
                return new ShipSendFragment();
            } else {
                return new ShipReceiveFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == SEND) {
                return getString(R.string.send);
            } else {
                return getString(R.string.receive);
            }
        }

        @Override
        public int getCount() {
            // Two pages, so only positions 0 and 1 ever reach getItem and getPageTitle.
            return 2;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Resynchronises page with the pager after returning to the foreground.
        page = mViewPager.getCurrentItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putInt(LAST_PAGE, page);
        super.onSaveInstanceState(state);
    }

    public void tryComplete() {
        // instantiateItem returns the tab fragment already attached at that position, or one made
        // by getItem, so the call reaches the visible tab.
        if ((mViewPager.getCurrentItem() == SEND) ) {
            ((ShipSendFragment) mAdapter.instantiateItem(mViewPager, SEND)).tryComplete();
        } else if ((mViewPager.getCurrentItem() == RECEIVE)) {
            ((ShipReceiveFragment) mAdapter.instantiateItem(mViewPager, RECEIVE)).tryComplete();
        }
    }

    public String getDeletionString() {
        return getString(R.string.removing_item_from_shipment);
    }

    public boolean showChargeTo() {
        return false;
    }

    public boolean showToCondition() {
        return false;
    }

    /**
     * Send shows the source bin and the target storeroom; receive shows the target bin and lot
     * fields. For page 1, showToBin is true and showFromBin false.
     */
    public boolean showFromBin() {
        return page == SEND;
    }

    public boolean showToBin() {
        return page == RECEIVE;
    }

    public boolean showToStoreroom() {
        return page == SEND;
    }

    public boolean showToLot() {
        return page == RECEIVE;
    }

    public boolean showToLotInput() {
        return page == RECEIVE;
    }

    /**
     * Bus events arrive only while resumed and go to the current tab alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        if (mViewPager.getCurrentItem() == SEND) {
            ((ShipSendFragment) mAdapter.instantiateItem(mViewPager, SEND)).onEvent(event);
        } else if (mViewPager.getCurrentItem() == RECEIVE) {
            ((ShipReceiveFragment) mAdapter.instantiateItem(mViewPager, RECEIVE)).onEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        if (mViewPager.getCurrentItem() == SEND) {
            ((ShipSendFragment) mAdapter.instantiateItem(mViewPager, SEND)).onEvent(event);
        } else if (mViewPager.getCurrentItem() == RECEIVE) {
            ((ShipReceiveFragment) mAdapter.instantiateItem(mViewPager, RECEIVE)).onEvent(event);
        }
    }
}
