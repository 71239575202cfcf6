package com.vallezo.informer.tools.ui.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.Constants;
import com.vallezo.informer.tools.R;

/**
 * The About tab: the app's name and version.
 */
public class AboutSummaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        TextView view = new TextView(context);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            view.setText(context.getApplicationInfo().loadLabel(context.getPackageManager()) + "\n"
                    + getString(R.string.about_version, info.versionName, info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Constants.INFORMER_APP_LOGGER.error("The app's own package is not installed", e);
        }
        return view;
    }

    /**
     * The pages of the About screen, in the order of its tabs: the summary, then the catalogs.
     */
    public static class AboutFragmentAdapter extends FragmentPagerAdapter {

        public AboutFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new AboutSummaryFragment() : new AboutCatalogsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
