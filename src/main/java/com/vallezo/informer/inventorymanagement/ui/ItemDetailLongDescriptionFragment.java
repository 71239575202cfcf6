/*
 * Renders an item's long description HTML in a WebView. The text comes from the
 * BUNDLE_LONG_DESCRIPTION argument and goes back on the close button or when missing. The string
 * is kept in instance state across recreation. longDescriptionLoaded records whether the current
 * WebView already has content, so onCreateView and onResume together load it exactly once per
 * view. A missing or empty text on first creation logs, shows a toast and pops the fragment.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;

// Fragment to view an item's long description

public class ItemDetailLongDescriptionFragment extends  Fragment {

	public static final String BUNDLE_LONG_DESCRIPTION = "LONG_DESCRIPTION";
	
	/**
	 * Defaults to "". getString can still leave it null when the key is absent, hence the null
	 * checks.
	 */
	private String longDescription = "";
	private WebView longDescriptionWebView;
	private boolean longDescriptionLoaded = false;
    private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		rootView = inflater.inflate(R.layout.fragment_itemdetails_longdescription, container, false);
		
		// Get references to layout elements
		ImageView closeButton = (ImageView) rootView.findViewById(R.id.itemdetails_longdescription_close);
		longDescriptionWebView = (WebView) rootView.findViewById(R.id.itemdetails_longdescription_webview);
		// Each onCreateView makes a new, empty WebView, so the flag is reset.
		longDescriptionLoaded = false;
						
		// Retrieve long description passed in with arguments
		if( savedInstanceState == null ) {
			Bundle bundle = getArguments();
			if( bundle != null ) {
				longDescription = bundle.getString(BUNDLE_LONG_DESCRIPTION);
			}
			
			// Load the long description HTML to render
			if( longDescription != null && !longDescription.equals("") ) {
				longDescriptionWebView.loadData(longDescription, "text/html", null);
				longDescriptionLoaded = true;
			}
			else {
				Constants.INFORMER_APP_LOGGER.error("Could not display long description - no String");
				Toast.makeText(getContext(), R.string.could_not_display_longdescription, Toast.LENGTH_LONG).show();
				getActivity().onBackPressed();
			}
		}
		
		// Initialize listeners
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
		});
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the text lets a recreated fragment render it without the original arguments.
		outState.putString(BUNDLE_LONG_DESCRIPTION, longDescription);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if( savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_LONG_DESCRIPTION) ) {
			longDescription = savedInstanceState.getString(BUNDLE_LONG_DESCRIPTION);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This hides any keyboard left open by the previous screen.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		// Loads once per view if not loaded yet; this is what renders the text after recreation.
		if( !longDescriptionLoaded && longDescription != null && !longDescription.equals("") ) {
			longDescriptionWebView.loadData(longDescription, "text/html", null);
			longDescriptionLoaded = true;
		}
    }

}
