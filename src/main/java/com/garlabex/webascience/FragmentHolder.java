/*
 * Hosts three swipeable pages for sessions, routes and workouts in a ViewPager with a title
 * indicator, locked to portrait, and handles the action-bar menu. initialisePaging creates the
 * pages once and the inner adapter keeps them. getItem therefore returns the same fragment objects
 * each time, so the page-change listener can cast them and call updateFragmentView. The static
 * curPosition follows the selected page and starts at page 1. Settings are reloaded on each
 * resume, and the exit and home menu items stop the application context and finish the activity.
 */
package com.garlabex.webascience;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlabex.app_settings.SettingsActivity;
import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;
import com.garlabex.http.SendProgress;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;
import java.util.Vector;

public class FragmentHolder extends FragmentActivity {

    private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
    SendProgress sp;
    WebaContext appContext;

    private static final String TAG = "FragmentHolder";

    View upMargin;
    /**
     * Static, so the value is shared by every instance of this activity; onCreate resets it to 1.
     */
    private static int curPosition;
    private boolean direction;

    private long prevBackTime = 0;

    TextView cadenceView = null;

    TitlePageIndicator mIndicator;
    ImageButton connectionButton = null;
    ImageButton prefButton = null;	
    ImageButton exitButton = null;	
    Chronometer chronoView = null;

    RelativeLayout iconBar = null;
    RelativeLayout chronoBar = null;

    private ViewPager mViewPager;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curPosition = 1;
        direction = true;
        appContext = (WebaContext)getApplicationContext();

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_fragment_holder);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Locate the viewpager in the layout
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Init the "second part" of onCreate
        initialisePaging();

        // With two pages kept on each side of the current one, all three fragments stay alive
        // whichever page is shown.
        mViewPager.setOffscreenPageLimit(2);
        // Bind the adapter to the viewpager
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        mViewPager.setCurrentItem(1);

        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        // Both the pager and the indicator start on page 1, so the activity opens on the routes
        // page.
        mIndicator.setCurrentItem(1);

        // The listener is set on the indicator, which was bound to the pager above, and records
        // the new position before refreshing the page.
        mIndicator.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                curPosition = position;

                switch(position) {
                    case 0: 	((SessionListFragment)mMyFragmentPagerAdapter.getItem(position)).updateFragmentView(direction);
                        break;
                    case 1:		((RouteListFragment)mMyFragmentPagerAdapter.getItem(position)).updateFragmentView(direction);
                        ((WorkoutListFragment)mMyFragmentPagerAdapter.getItem(2)).updateFragmentView(direction);
                        break;
                    case 2:		((WorkoutListFragment)mMyFragmentPagerAdapter.getItem(position)).updateFragmentView(direction);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        appContext.initSettings();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity; unlike exitApp, it does not stop the application
        // context.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void exitApp(boolean save) {
        // The shared context is stopped before finishing. The field is then cleared, and the
        // methods that use it later fetch it again from getApplicationContext.
        appContext.stop();
        appContext = null;

        finish();
    }

    /**
     * With force false nothing happens. With force true it refreshes the cadence text and the
     * current page, and turns the chronometer, cadence text and connection icon black and blue
     * when connected or grey when not.
     */
    private void updateFragments(boolean direction, boolean force) {

        appContext = (WebaContext)getApplicationContext();

        if(force) {
            cadenceView.setText(appContext.getCadence().toString());

            switch(curPosition) {
                case 0: 	((SessionListFragment)mMyFragmentPagerAdapter.getItem(curPosition)).updateFragmentView(this.direction);		break;// session
                case 1:		((SessionListFragment)mMyFragmentPagerAdapter.getItem(curPosition)).updateFragmentView(this.direction);		break;// route edit
                case 2:		((SessionListFragment)mMyFragmentPagerAdapter.getItem(curPosition)).updateFragmentView(direction);		break;// edit workout
            }

            if( appContext.isConnected()) {
                chronoView.setTextColor(Color.BLACK);
                cadenceView.setTextColor(Color.BLACK);
                connectionButton.setColorFilter(Color.BLUE);

            } else {
                chronoView.setTextColor(Color.GRAY);
                cadenceView.setTextColor(Color.GRAY);
                connectionButton.setColorFilter(Color.GRAY);
            }
        }

    }

    private void initialisePaging() {

        List<Fragment> fragments = new Vector<Fragment>();

        // Each page is created by class name through its no-argument constructor. The order of
        // adds fixes page indexes 0 to 2, which the titles and the switch statements rely on.
        fragments.add(Fragment.instantiate(this, SessionListFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, RouteListFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, WorkoutListFragment.class.getName()));

        this.mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(super.getSupportFragmentManager(), fragments);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.science, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean b = false;

        appContext = (WebaContext)getApplicationContext();

        // Returning true marks the item as handled; any other id returns false so the framework
        // can handle it.
        switch (item.getItemId()) {

            case R.id.action_settings:
                // Start the SettingsActivity - sub-activity
                startActivity(new Intent(getBaseContext(), SettingsActivity.class));
                b = true;
                break;

            case R.id.exit:

                exitApp(true);
                b = true;
                break;

            // The up arrow enabled in onCreate exits the app the same way the Exit item does.
            case android.R.id.home:
                exitApp(true);
                b = true;
                break;
            default:
                b = false;
        }

        return b;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }


    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * The list passed in from initialisePaging is kept as given, so getItem and getCount
         * reflect it directly.
         */
        private List<Fragment> fragments;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 return a null title.
            String title = null;

            switch(position) {
                case 0:		title = "Sessions";		break;
                case 1:		title = "Routes";		break;
                case 2:		title = "Workouts";		break;
            }
            return title;
        }


    }



}
