/*
 * Switches the support action bar, the status bar and the toolbar navigation icon between the
 * app's primary colors and a light search look. animateToSearch expands and styles a SearchView,
 * then calls openSearchStyle. enableInlineSearchStyle styles a SearchView and wires its open and
 * close events to openSearchStyle and closeSearchStyle. resetActionBar restores the primary look
 * with no animation. The open and close methods animate colors with ArgbEvaluator only while the
 * SearchView is expanded, and otherwise set the end colors at once. The status bar is only changed
 * on API 21 and above. The activity must have a support action bar, or getSupportActionBar() calls
 * fail.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.vallezo.informer.inventorymanagement.R;

public class SearchAnimation {


    /**
     * Animation lengths in milliseconds, used for the action bar and the status bar alike.
     */
    private static final int inDuration = 100;
    private static final int outDuration = 100;
    /**
     * Passed straight to ActionBar.setElevation while search is open; closing resets it to 0.
     */
    private static final int elevation = 8;
    /**
     * Hex color strings, parsed with Color.parseColor at each use.
     */
    private static final String hintGray = "#9E9E9E";
    private static final String mainGray = "#424242";
    private static final String lightGray = "#f5f5f5";
    private static final String windowGray = "#BDBDBD";

    public static void animateToSearch(AppCompatActivity activity, SearchView searchView) {
        // Expanding first makes isIconified() false, so the openSearchStyle call at the end takes
        // the animated branch.
        searchView.setIconified(false);

        // search_src_text is the SearchView's inner text field; it is restyled so the text reads
        // on the light background.
        EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
        editText.setTextColor(Color.parseColor(mainGray));
        editText.setHintTextColor(Color.parseColor(hintGray));


        searchView.setPadding(0, 0, 0, 0);
        editText.setPadding(0, 0, 0, 0);
        // Removing the width cap lets the expanded field fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // A failure while looking up or changing the close button is logged, and styling carries
        // on. When it succeeds, the button is disabled and its image cleared, so it is not shown.
        try {
            ImageView imageView = (ImageView) searchView.findViewById(R.id.search_close_btn);
            imageView.setColorFilter(Color.parseColor(mainGray));
            imageView.setEnabled(false);
            imageView.setImageDrawable(null);
        } catch (Exception ex) {
            Log.e("Search", "Error finding close button", ex);
        }

        openSearchStyle(activity, searchView);
    }

    /**
     * Sets the primary colors directly, with no animation, and shows the title again.
     */
    public static void resetActionBar(AppCompatActivity activity) {
        //set color
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getPrimaryColor(activity)));
        activity.getSupportActionBar().setElevation(0);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (Build.VERSION.SDK_INT >= 21)
        activity.getWindow().setStatusBarColor(getDarkColor(activity));
        // When no view has the toolbar ID, the lookup yields null and changeNavigationIconColor
        // returns without changing anything.
        changeNavigationIconColor((Toolbar) activity.findViewById(R.id.toolbar), Color.parseColor(lightGray));
    }

    public static void enableInlineSearchStyle(final AppCompatActivity activity, final SearchView searchView) {
        EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
        editText.setTextColor(Color.parseColor(mainGray));
        editText.setHintTextColor(Color.parseColor(hintGray));

        ImageView imageView = (ImageView) searchView.findViewById(R.id.search_close_btn);
        imageView.setColorFilter(Color.parseColor(mainGray));

        searchView.setPadding(0, 0, 0, 0);
        editText.setPadding(0, 0, 0, 0);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // The listeners keep the bar's style in step when the user opens or closes this
        // SearchView.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearchStyle(activity, searchView);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                closeSearchStyle(activity, searchView);
                // Returning false lets the SearchView still run its default close handling.
                return false;
            }
        });
    }

    public static void openSearchStyle(final AppCompatActivity activity, SearchView searchView) {
        // The open animation runs only when the SearchView is already expanded. A collapsed view
        // gets the light colors set at once.
        final boolean isAnimating = !searchView.isIconified();
        if (isAnimating) {
            ValueAnimator animation = new ValueAnimator();
            // Fades from the primary color to the light gray over 100 ms, setting a new
            // ColorDrawable on each frame.
            animation.setIntValues(getPrimaryColor(activity), Color.parseColor(lightGray));
            animation.setEvaluator(new ArgbEvaluator());
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable((Integer) valueAnimator.getAnimatedValue()));
                }
            });
            animation.setDuration(inDuration);
            animation.start();
        } else {
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(lightGray)));
        }

        // The raised elevation and the hidden title together mark the search mode;
        // closeSearchStyle restores both.
        activity.getSupportActionBar().setElevation(elevation);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        //set color

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isAnimating) {
                ValueAnimator animation = new ValueAnimator();
                animation.setIntValues(getDarkColor(activity), Color.parseColor(windowGray));
                animation.setEvaluator(new ArgbEvaluator());
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            activity.getWindow().setStatusBarColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    }
                });
                animation.setDuration(inDuration);
                animation.start();
            } else {
                activity.getWindow().setStatusBarColor(Color.parseColor(windowGray));
            }
        }

        changeNavigationIconColor((Toolbar) activity.findViewById(R.id.toolbar), Color.parseColor(mainGray));
    }

    public static void closeSearchStyle(final AppCompatActivity activity, SearchView searchView) {
        // A null SearchView counts as collapsed, so the colors are reset without animation.
        final boolean isAnimating = searchView != null && !searchView.isIconified();
        if (isAnimating) {
            ValueAnimator animation = new ValueAnimator();
            animation.setIntValues(Color.parseColor(lightGray), getPrimaryColor(activity));
            animation.setEvaluator(new ArgbEvaluator());
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable((Integer) valueAnimator.getAnimatedValue()));
                }
            });
            animation.setDuration(outDuration);
            animation.start();
        } else {
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getPrimaryColor(activity)));
        }

        activity.getSupportActionBar().setElevation(0);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);

        //set color

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isAnimating) {
                ValueAnimator animation = new ValueAnimator();
                // Reverses the open animation, moving the status bar from the gray window color
                // back to the dark primary color.
                animation.setIntValues(Color.parseColor(windowGray), getDarkColor(activity));
                animation.setEvaluator(new ArgbEvaluator());
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            activity.getWindow().setStatusBarColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    }
                });
                animation.setDuration(outDuration);
                animation.start();
            } else {
                activity.getWindow().setStatusBarColor(getDarkColor(activity));
            }
        }

        changeNavigationIconColor((Toolbar) activity.findViewById(R.id.toolbar), Color.parseColor(lightGray));
    }

    /**
     * SRC_ATOP tints the icon's opaque pixels while keeping its shape. Setting alpha to 255 makes
     * the icon fully opaque before the tint is applied.
     */
    private static void changeNavigationIconColor(Toolbar toolbar, int color) {
        if (toolbar == null) {
            return;
        }
        Drawable navigationIcon = null;
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.setAlpha(255);
            navigationIcon.setColorFilter(colorFilter);
        }
    }

    /**
     * Both colors are read from the app's color resources each time, so changes to the theme
     * colors carry through.
     */
    private static int getPrimaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    private static int getDarkColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimaryDark);
    }

}
