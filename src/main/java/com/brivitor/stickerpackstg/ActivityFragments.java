/*
 * Hosts one screen chosen by an "action" string: search results for a tag, an about page, or
 * bookmarks, shown in a single container under a toolbar with an up button. onCreate reads the
 * action and search tag from the saved state, or from the launch intent extras when there is none,
 * and finishes at once if neither exists. onSaveInstanceState writes both back, so a re-created
 * activity knows which screen it shows. Up and back navigation call the ad helper on close except
 * for some actions, and onResume forwards to it too.
 */
package com.brivitor.stickerpackstg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.brivitor.stickerpackstg.fragments.FragmentAbout;
import com.brivitor.stickerpackstg.fragments.FragmentFav;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.ActUtils;
import com.brivitor.stickerpackstg.utils.AdUtils;
import com.brivitor.stickerpackstg.utils.Analytics;

/**
 * A class for showing different fragments containers.
 */
public class ActivityFragments extends AppCompatActivity {

    private String searchTag = "";
    private String action = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ActUtils.setToolbar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle bnd = savedInstanceState;

        // Saved state wins over the intent; a fresh launch has none, so the extras are used.
        if (bnd == null)
            bnd = getIntent().getExtras();

        if (bnd == null) {
            Analytics.sendError("ActivityFragments Bundle is null", null);
            finish();
            return;
        }

        // For a fresh launch the extras are non-null here, because bnd came from them and passed
        // the null check above.
        action = savedInstanceState == null ? getIntent().getExtras().getString("action") : savedInstanceState.getString("action");
        searchTag = savedInstanceState == null ? getIntent().getExtras().getString("stag") : savedInstanceState.getString("stag");

        AdUtils.setBanner(ActivityFragments.this);

        Fragment fragment = null;

        // Only a fresh launch adds a fragment; after re-creation the fragment manager restores the
        // one already in the container, and replacing it would create a new instance without that
        // state.
        if (savedInstanceState == null) {
            if (action.equals("search")) {
                fragment = FragmentStickersList.newInstance(this);
                ((FragmentStickersList) fragment).setSearchTag(searchTag);
            } else if (action.equals("about")) {
                fragment = new FragmentAbout();
                // The about screen shows no banner, even though setBanner ran above.
                AdUtils.hideBanner(ActivityFragments.this);
            } else if (action.equals("bookmarks")) {
                fragment = new FragmentFav();
            }


            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stag", searchTag);
        outState.putString("action", action);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving the about screen skips the close hook; back navigation also skips it for
            // bookmarks.
            if (!action.equals("about"))
                AdUtils.onCloseActivity(ActivityFragments.this);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!action.equals("about") && !action.equals("bookmarks"))
            AdUtils.onCloseActivity(this);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdUtils.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
