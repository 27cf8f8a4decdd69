/*
 * Hosts the home screen: a two-page pager whose tabs follow it, and a settings button. The pages
 * call back into the activity to open a project's stage, play a movie, start the project share
 * service, show the locked-feature prompt and start the home coach marks. The adapter keeps each
 * page fragment it instantiates, so Back can be offered to the visible page first. The storage
 * flag holds only what onStorageStateChanged last reported.
 */
package com.video.animation.maker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.video.animation.maker.dialog.DialogHelper;
import com.video.animation.maker.license.SignatureChecker;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.sharing.ShareIntents;

import java.io.File;
import java.util.HashMap;

/**
 * Home screen: tabs for the projects (page 0) and movies (page 1) and a settings button. It also
 * reads the unlock from the unlocker package's signature.
 */
public class ActivityHome extends BaseStorageActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private HomePagerAdapter pagerAdapter;
    private boolean storageAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored on every creation, before the layout and the pages are set up.
        UnlockerPrefs.setUnlocked(SignatureChecker.isSignatureMatch(this));

        setContentView(R.layout.activity_home);

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityHome.this, ActivitySettings.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // getPage returns null for a page not yet instantiated. In that case, as when the page
        // does not take Back, the default handling runs.
        BaseFragment page = pagerAdapter.getPage(viewPager.getCurrentItem());
        if (null == page || !page.interceptsBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStorageStateChanged(boolean available) {
        // The flag is false until this is first called.
        storageAvailable = available;
    }

    public boolean isExternalStorageAvailable() {
        return storageAvailable;
    }

    public void openStage(long projectId, boolean isNew) {
        Intent intent = new Intent(this, ActivityStage.class);
        // Only the project id is passed, which ActivityStage reads as project_id; it rejects ids
        // of 0 or below.
        intent.putExtra("project_id", projectId);
        startActivity(intent);
    }

    public void openMediaPlayer(String name, Uri uri, String mime) {
        startActivity(ActivityMediaPlayer.createIntent(this, name, uri, mime));
    }

    /**
     * Adds the home screen's own targets to the projects page's and starts coach mark 100.
     */
    public void showCoachMarks(HashMap<String, Rect> marks) {
        // The tab views sit in the TabLayout's first child, so child 1 is the movies tab, matching
        // page 1.
        View moviesTab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        marks.put("movies_tab", ActivityCoachMarks.getScreenRect(moviesTab));
        marks.put("settings_button", ActivityCoachMarks.getScreenRect(findViewById(R.id.settingsButton)));
        startActivity(ActivityCoachMarks.createIntent(this, 100, marks));
    }

    /**
     * Starts ShareProjectService; its result comes back through the receiver on the UI thread and
     * the exported archive is shared.
     */
    public void startShareService(int requestCode, Intent intent) {
        // new Handler() binds to the looper of the calling thread, so this method must be called
        // from a looper thread such as the UI thread; onReceiveResult runs there.
        intent.putExtra("receiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 0 reads output_file and project_name from the bundle. Any other
                // code is shown as a number in the error toast.
                if (0 == resultCode) {
                    File file = new File(resultData.getString("output_file"));
                    ShareIntents.shareStream(ActivityHome.this, resultData.getString("project_name"),
                            Uri.fromFile(file), "application/zip");
                } else {
                    Toast.makeText(ActivityHome.this,
                            getString(R.string.toast_project_generic_error, resultCode),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        startService(intent);
    }

    /**
     * The locked-feature prompt; its OK opens the unlocker's market page.
     */
    public void showConfirmDialog() {
        DialogHelper.createLockedFeatureDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openHelp();
            }
        });
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {
        private final BaseFragment[] pages = new BaseFragment[2];

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (0 == position) {
                return new ProjectsFragment();
            } else {
                return new MoviesFragment();
            }
        }

        /**
         * Keeps the page fragments, also those the fragment manager restored, for the Back
         * handling.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a new fragment from getItem or the one the fragment manager
            // restored, so the array holds the instance actually in use.
            pages[position] = (BaseFragment) super.instantiateItem(container, position);
            return pages[position];
        }

        public BaseFragment getPage(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            // This count must match the pages array's length of 2, since instantiateItem indexes
            // that array by position.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (0 == position) {
                return getString(R.string.home_tab_projects);
            } else {
                return getString(R.string.home_tab_movies);
            }
        }
    }
}
