/*
 * Hosts the about screen: a toolbar with an Up button and a two-tab strip, About and Catalogs,
 * kept in step with a ViewPager whose pages come from AboutSummaryFragment.AboutFragmentAdapter.
 * Each time the activity is created, onCreate also removes the stored push_test_status preference.
 * The tab strip and the pager are linked both ways, so swiping a page moves the selected tab and
 * tapping a tab turns the page. getCatalogConfig is the hook that the catalogs page reads for
 * display names, counters and ordering.
 */
package com.vallezo.informer.tools.ui.about;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.vallezo.informer.Constants;
import com.vallezo.informer.tools.R;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // clear push test status
        SharedPreferenceGetter.getInformerPreferences(this).edit().remove("push_test_status").apply();

        AboutSummaryFragment.AboutFragmentAdapter mAboutFragmentAdapter =
                new AboutSummaryFragment.AboutFragmentAdapter(getSupportFragmentManager());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAboutFragmentAdapter);
        // This listener makes page swipes update the selected tab. The tab-selected listener added
        // below handles the other direction.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

            // Both tabs reuse the tab_about layout and differ only in the string written into its
            // title view. Tabs and pager pages are matched by index, so adding About before
            // Catalogs fixes which page each tab turns to.
            TabLayout.Tab aboutTab = tabLayout.newTab();
            aboutTab.setText(R.string.about);
            aboutTab.setCustomView(R.layout.tab_about);
            if (aboutTab.getCustomView() != null) {
                TextView tv = (TextView) aboutTab.getCustomView().findViewById(R.id.title);
                tv.setText(R.string.about);
            } else {
                Constants.INFORMER_APP_LOGGER.error("The AboutActivity layout must define a CustomView for the about tab.");
            }
            tabLayout.addTab(aboutTab);

            TabLayout.Tab catalogsTab = tabLayout.newTab();
            catalogsTab.setText(R.string.catalogs);
            catalogsTab.setCustomView(R.layout.tab_about);
            if (catalogsTab.getCustomView() != null) {
                TextView tv = (TextView) catalogsTab.getCustomView().findViewById(R.id.title);
                tv.setText(R.string.catalogs);
            } else {
                Constants.INFORMER_APP_LOGGER.error("The AboutActivity layout must define a CustomView for the catalogs tab.");
            }
            tabLayout.addTab(catalogsTab);
        } else {
            Constants.INFORMER_APP_LOGGER.error("The AboutActivity layout must define a TabLayout with the id of R.id.tabs");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // finish() closes this screen rather than starting a parent activity, so Up
                // returns to whichever activity is below it on the back stack.
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Returns the {@link CatalogConfig} used by {@link AboutCatalogsFragment}.  Subclasses may
     * override this to provide their own {@code CatalogConfig} instead of {@link CatalogConfigBase}.
     *
     * @return the {@code CatalogConfig} for the active catalogs.
     * @see CatalogConfig
     */
    protected CatalogConfig getCatalogConfig() {
        // AboutCatalogsFragment calls this whenever it creates its loader, so each created loader
        // gets its own new CatalogConfigBase.
        return new CatalogConfigBase();
    }

}
