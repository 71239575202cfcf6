/*
 * Holds the image bytes for the whole fragment life, not only the first view. The array is saved
 * into instance state, restored in onViewStateRestored and decoded again in every onResume. After
 * recreation onCreateView skips the arguments, so onResume is what shows the picture.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;

// Shows an image passed in the arguments as a byte array; tapping it goes back

public class ItemDetailExpandedImageFragment extends Fragment {

	public static final String IMAGE_BYTE_ARRAY = "IMAGE_BYTE_ARRAY";
	
	private ImageView expandedImageView;
	private byte[] receivedBitmapByteArray;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_itemdetails_expandedimage, container, false);
		
		expandedImageView = (ImageView) rootView.findViewById(R.id.expanded_image);
				
		// Get bitmap from arguments
		if( savedInstanceState == null ) {
			Bundle bundle = getArguments();
			if( bundle != null ) {
				receivedBitmapByteArray = bundle.getByteArray(IMAGE_BYTE_ARRAY);
			}
			
			// Display the image
			if( receivedBitmapByteArray != null ) {
				// decodeByteArray returns null for bytes it can't decode, leaving the view blank.
				expandedImageView.setImageBitmap(BitmapFactory.decodeByteArray(receivedBitmapByteArray, 0, receivedBitmapByteArray.length));
			}
			else {
				// Could not get the bitmap. Show error, return back to previous fragment
				Constants.INFORMER_APP_LOGGER.error("Could not display expanded image - no Byte Array");
				Toast.makeText(getContext(), R.string.could_not_expand_image, Toast.LENGTH_LONG).show();
				// With no array, the fragment logs, shows a toast and pops itself.
				getActivity().onBackPressed();
			}
		}
		
		// Initialize listeners
		expandedImageView.setOnClickListener(new View.OnClickListener() {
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
		// Saving the array is what lets a recreated fragment redraw the image.
		outState.putByteArray(IMAGE_BYTE_ARRAY, receivedBitmapByteArray);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if( savedInstanceState != null && savedInstanceState.containsKey(IMAGE_BYTE_ARRAY) ) {
			receivedBitmapByteArray = savedInstanceState.getByteArray(IMAGE_BYTE_ARRAY);
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This hides any keyboard left open by the previous screen.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		// On first creation this repeats the decode done in onCreateView; after recreation it is
		// the only decode.
		if( receivedBitmapByteArray != null ) {
			expandedImageView.setImageBitmap(BitmapFactory.decodeByteArray(receivedBitmapByteArray, 0, receivedBitmapByteArray.length));
		}
    }

}
