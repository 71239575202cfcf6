/*
 * Runs a shared-element fragment swap for an item's image. Matching transition names are built
 * from the item ID, for example itemID 42 gives "itemImageTransition42" and
 * "itemNameTransition42". transitionTo names the views, resets any open search styling through
 * SearchAnimation, stores the names in the new fragment's arguments and sets enter, return and
 * exit transitions. It then replaces the fragment in the container and adds the swap to the back
 * stack. enableItemDetailsTransition puts the same names on other views so the two sides can be
 * paired. On API levels below 21 no transition names are set and no transitions are configured.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemDetailTransition extends TransitionSet {

    /**
     * Plays bounds, transform and image-matrix changes at the same time. The constructor is
     * private, so only transitionTo creates instances. Below API 21 the set stays empty.
     */
    private ItemDetailTransition() {
        if (Build.VERSION.SDK_INT >= 21) {
            setOrdering(ORDERING_TOGETHER);
            addTransition(new ChangeBounds()).
                    addTransition(new ChangeTransform()).
                    addTransition(new ChangeImageTransform());
        }
    }




    public static void transitionTo(Fragment fragment, int rootId, ImageView image, TextView text, int itemID, Fragment newFragment, Bundle newBundle) {
        String imageTransitionName = "itemImageTransition" + itemID;
        String textTransitionName = "itemNameTransition" + itemID;

        if (Build.VERSION.SDK_INT >= 21) {
        ViewCompat.setTransitionName(image, imageTransitionName);
        ViewCompat.setTransitionName(text, textTransitionName);
        }
        // The search styling is closed before the swap, so the action bar is back in its primary
        // look when the new fragment appears.
        closeSearch(fragment);

        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        // A null bundle is replaced. A passed bundle is changed in place, gaining the two name
        // keys alongside its own entries.
        if (newBundle == null) {
            newBundle = new Bundle();
        }

        newBundle.putString("IMAGE_TRANS_NAME", imageTransitionName);
        newBundle.putString("TEXT_TRANS_NAME", textTransitionName);

        newFragment.setArguments(newBundle);


        // The new fragment's own exit fade lasts 100 ms, and the outgoing fragment fades out over
        // 300 ms.
        if (Build.VERSION.SDK_INT >= 21) {
            newFragment.setSharedElementEnterTransition(new ItemDetailTransition());

            Fade fade = new Fade();
            fade.setDuration(100);
            newFragment.setExitTransition(fade);

            newFragment.setSharedElementReturnTransition(new ItemDetailTransition());

            fade = new Fade();
            fade.setDuration(300);
            fragment.setExitTransition(fade);
        }

        // Only the image is registered as a shared element; the text view gets a name but is not
        // added here. The new fragment's class string serves as both its tag and its back stack
        // entry name.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .addSharedElement(image, imageTransitionName)
                .replace(rootId, newFragment, newFragment.getClass().toString())
                .addToBackStack(newFragment.getClass().toString())
                .commit();
    }

    public static void enableItemDetailsTransition(ImageView image, TextView text, int itemID) {
        String imageTransitionName = "itemImageTransition" + itemID;
        String textTransitionName = "itemNameTransition" + itemID;
        if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setTransitionName(image, imageTransitionName);
            ViewCompat.setTransitionName(text, textTransitionName);
        }
    }

    /**
     * A fragment that does not implement SearchableFragment passes a null SearchView, and
     * closeSearchStyle then jumps straight to the primary colors without animating.
     */
    private static void closeSearch(Fragment fragment) {
        AppCompatActivity activity = ((AppCompatActivity) fragment.getActivity());
        SearchView searchView = null;
        if (fragment instanceof SearchableFragment) {
            searchView = ((SearchableFragment) fragment).getSearchView();
        }

        SearchAnimation.closeSearchStyle(activity, searchView);
    }

    /**
     * Implemented by fragments that own a SearchView, so closeSearch can find it.
     */
    public interface SearchableFragment {
        public SearchView getSearchView();
    }

}
