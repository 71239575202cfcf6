/*
 * Base fragment that offers a camera-scan menu action and republishes the scanned value as a
 * ScanEvent on the default EventBus. The action is added in onPrepareOptionsMenu when the
 * application configuration allows camera scanning and the subclass has not turned it off.
 * Choosing it starts BarcodeScanActivity for a result. onActivityResult then posts the scanned
 * text to subscribers, including subclasses that subscribe to ScanEvent.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.tools.util.BarcodeScanActivity;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractCameraScanningFragment extends Fragment
{
	/**
	 * Request code that ties the BarcodeScanActivity result back to this fragment's launch.
	 */
	protected static final int REQUEST_CODE_SCAN = 42;
	/**
	 * Defaults to on; enableCameraScanning returns this so the call can be chained when the
	 * fragment is built.
	 */
	protected boolean isCameraScanner = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public AbstractCameraScanningFragment enableCameraScanning(boolean isCameraScanner)
	{
		this.isCameraScanner = isCameraScanner;
		return this;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// When configuration disables camera scanning, any existing camera item is hidden.
		// Otherwise the item is added once, at order 2, and only if this fragment has scanning
		// enabled.
		if (!((IIMApplication)getActivity().getApplicationContext()).getApplicationConfig().isShowCameraScan())
        {
            if (menu.findItem(R.id.camera_scan) != null)
                menu.findItem(R.id.camera_scan).setVisible(false);
        }
        else
        {
            if (menu.findItem(R.id.camera_scan) == null && isCameraScanner)
            {
                MenuItem item = menu.add(Menu.NONE, R.id.camera_scan, 2, "Camera Scan");
                item.setIcon(R.drawable.ic_barcode_scan);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.camera_scan:
				Intent intent = new Intent(getActivity(), BarcodeScanActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN);
				return true;
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from the scan request are handled; cancelled scans and other
		// request codes are ignored.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SCAN)
		{
			Bundle extras = data.getExtras();
			if (extras != null && extras.containsKey("SCAN_RESULT"))
			{
				String scan = data.getExtras().getString("SCAN_RESULT");
				if(scan != null && !scan.isEmpty())
				{
					// This runs before onResume re-registers the fragment, so it is registered
					// here to receive its own event. MAIN-mode subscribers are called directly
					// when posting from the main thread, so delivery finishes before the
					// unregister below.
					if(!EventBus.getDefault().isRegistered(this))
					{
						EventBus.getDefault().register(this);
					}

					EventBus.getDefault().post(new ScanEvent(scan));
					EventBus.getDefault().unregister(this);
				}
			}
		}
	}
}
