/*
 * Runs the app's main screen: on a fresh start it applies the language choice, migrates stored
 * settings across app versions, sets up ads, the toolbar and a navigation drawer, shows the
 * sticker list fragment and starts background checks. Settings go through Sets, which this
 * activity reads and writes under string keys such as "app.version", "starts" and
 * "check.autocheck_enabled". Drawer clicks are routed by item identifier: some put a fragment in
 * R.id.container, some open another activity, a dialog or a web page, and identifier 9 expands
 * category rows numbered from 900 that forward a search to the list fragment. Back with the drawer
 * closed, and the Home menu item, call exit, which drops the shared Categories instance and hands
 * off to AdUtils.
 */
package com.brivitor.stickerpackstg;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brivitor.stickerpackstg.api.Categories;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.Category;
import com.brivitor.stickerpackstg.flavors.Flavors;
import com.brivitor.stickerpackstg.fragments.FragmentAbout;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.ActUtils;
import com.brivitor.stickerpackstg.utils.AdUtils;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.CommonUtils;
import com.brivitor.stickerpackstg.utils.FileUtils;
import com.brivitor.stickerpackstg.utils.Fonts;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.MyToast;
import com.brivitor.stickerpackstg.utils.ServerChecker;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.ShareStickerPack;
import com.brivitor.stickerpackstg.utils.Utils;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

public class MainActivity extends AppCompatActivity {

    public static final String PRIVACY_POLICY_URL = "https://docs.google.com/document/d/e/example-privacy-policy/pub";

    /**
     * Static and public, so it is shared process-wide; it is set again on every onCreate from a
     * boolean resource and may then be cleared by the country check.
     */
    public static boolean mLangEN;                                   // true - language is English
    /**
     * Read from the "starts" setting plus one and written back only on a creation without saved
     * state, so rotations and restores are not counted.
     */
    public static int mAppStartCount;

    Toolbar mToolbar;
    Drawer drawer;
    /**
     * Drawer position to restore after a click handler returns true, so actions that only open
     * something do not leave their row highlighted; starts at the first position.
     */
    int previousPos = 0;

    /**
     * Identifiers (900 plus list index) of the category rows currently inserted, kept so
     * collapsing removes exactly those rows; null until the first expand.
     */
    int[] mOpenedCategoriesIds;
    /**
     * Whether the category rows are shown; flipped on every click of the Categories row.
     */
    boolean mCategoriesOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before anything reads mLangEN, including the GDPR check below and onUpgrade's
        // choice of what's-new files.
        initializeLanguage();

        // Only on a first creation, not after rotation or process restore, so upgrade migrations
        // and their dialog happen once.
        if (savedInstanceState == null) {
            onUpgrade();
        }

        AdUtils.init(this);
        AdUtils.setBanner(this);

        // The consent dialog appears only when mLangEN is true and the "ask_gdpr" setting is false
        // or absent.
        if (mLangEN && !Sets.getBoolean("ask_gdpr", false)) {
            CommonUtils.showAgreeGDPR(this, null);
        }

        // Stores the display width in App.screenWidth before the drawer and the first fragment are
        // built.
        initScreen();

        // The drawer uses the toolbar for its toggle, so the toolbar has to exist before
        // setupDrawer.
        mToolbar = ActUtils.setToolbar(this);
        setupDrawer();

        // After recreation the fragment manager restores the "topFragment" fragment itself, so the
        // fragment and all startup work run only on a fresh creation.
        if (savedInstanceState == null) {
            init();
            FileUtils.clearCache(this);

            // Identifier 1 is the sticker list, the same value as the drawer's first row.
            setFragment(1);
            MyLog.init();

            // Example: a stored count of 4 becomes 5, which is saved and kept in mAppStartCount.
            mAppStartCount = Sets.getInteger("starts", 0) + 1;
            Sets.set("starts", mAppStartCount);

            Analytics.sendReport("Started", getString(R.string.install_source), "");

            new ServerChecker(this).check();

            Flavors.onStartup(this);

            // Server pinging runs on its own thread so network work stays off the main thread.
            new Thread() {
                @Override
                public void run() {
                    CommonUtils.pingServers();
                }
            }.start();

            // A launch intent carrying a "notification" extra is reported as a notification click.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification")) {
                Analytics.sendReport("Notification", "Click", "");
            }
        }
    }

    /**
     * The checker is enabled unless "check.autocheck_enabled" is stored as false; the default of
     * true matches the notification dialog and the boot receiver.
     */
    private void init() {
        if (Sets.getBoolean("check.autocheck_enabled", true)) ServiceAutoChecker.enableService(this);
    }

    /**
     * Reads the default display's width in pixels into the shared App.screenWidth.
     */
    private void initScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        App.screenWidth = metrics.widthPixels;
    }

    /**
     * Sets mLangEN from a boolean resource, then, for English builds on devices whose three-letter
     * country code is UKR, KAZ or BLR, switches the activity's resources to Russian and clears the
     * flag.
     */
    private void initializeLanguage() {
        // Read before any locale switch below, so it comes from the resources as first loaded.
        Utils.date_format = getString(R.string.date_format);

        mLangEN = getResources().getBoolean(R.bool.land_en);
        if (mLangEN) {
            String cc = "en";
            try {
                // getISO3Country throws MissingResourceException when no three-letter code is
                // known; the fallback "en" matches none of the listed codes, so English stays.
                cc = Locale.getDefault().getISO3Country();
            } catch (MissingResourceException e) {
                e.printStackTrace();
            }

            if (Arrays.asList("UKR", "KAZ", "BLR").contains(cc)) {
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration cfg = res.getConfiguration();

                // The locale is written into the configuration and pushed back with
                // updateConfiguration, so string lookups made after this point use the Russian
                // resources.
                cfg.locale = new Locale("ru");
                res.updateConfiguration(cfg, dm);

                mLangEN = false;
            }
        }
    }

    /**
     * Compares the stored "app.version" with the build's version code and, when they differ, saves
     * the new code, runs per-version migrations and shows one dialog joining the what's-new texts
     * of every release newer than the stored one. With no stored value the default is 0 on the
     * app's first launch and 1 otherwise, so an install that predates this setting is treated as
     * version 1.
     */
    void onUpgrade() {
        final int version = Sets.getInteger("app.version", App.isFirstLaunch ? 0 : 1);
        final int APP_VERSION = BuildConfig.VERSION_CODE;

        // Same version: nothing to migrate or show.
        if (version == APP_VERSION) return;

        // Saved before the migrations, so if a later step throws they are not retried on the next
        // start.
        Sets.set("app.version", APP_VERSION);
        // Runs for fresh installs too (version 0), since it comes before the early return below.
        if (version < 15) {
            Sets.removeSetting("ts.categories");
        }
        // Fresh installs skip the remaining migrations, the upgrade report and the what's-new
        // dialog.
        if (version == 0) return;       // is a fresh install

        // Example: coming from 21 runs both of these steps; coming from 22 runs only the
        // "skip_ads" removal.
        if (version < 22) DBHelper.getDB().removeIgnoredStickersPatch();
        if (version < 23) Sets.removeSetting("skip_ads");

        Analytics.sendReport("Upgrade",
                String.valueOf(version) + " => " + APP_VERSION + " " + getString(R.string.install_source), "");

        // The %s slot takes the release number; the _ru files are used when mLangEN is false.
        final String filename = mLangEN ? "whats_new_b%s.txt" : "whats_new_b%s_ru.txt";
        String message = "";

        // Texts are appended newest first; example: stored version 21 gets the 25, 24 and 22 texts
        // in that order, while 24 gets only the 25 text.
        if (version < 25) {
            message += FileUtils.getTextFromAssets(this, String.format(filename, 25)) + "\n";
        }

        if (version < 24) {
            message += FileUtils.getTextFromAssets(this, String.format(filename, 24)) + "\n";
        }

        if (version < 22) {
            message += FileUtils.getTextFromAssets(this, String.format(filename, 22)) + "\n";
        }

        if (version < 20) {
            message += FileUtils.getTextFromAssets(this, String.format(filename, 20)) + "\n";
        }

        if (version < 15) {
            message += FileUtils.getTextFromAssets(this, String.format(filename, 15)) + "\n";
        }

        if (version < 11) {
            message += FileUtils.getTextFromAssets(this, String.format(filename, 11)) + "\n";
        }

        // A stored version of 25 or more leaves the message empty, so no dialog; otherwise trim
        // removes the trailing newline.
        if (message != null && !message.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_whats_new)
                    .setMessage(message.trim())
                    .setNegativeButton("Close", null)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics and ads are told about each resume; onPause reports the pause to analytics.
        YandexMetrica.onResumeActivity(this);
        AdUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YandexMetrica.onPauseActivity(this);
    }

    /**
     * setup drawer
     */
    void setupDrawer() {

        // The click switch works on identifiers, not positions; the About row uses its string
        // resource id as identifier, which is why the switch matches it by that constant. Rows
        // built with withSelectable(false) never take the highlight, so the current section stays
        // marked.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(mToolbar)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withTranslucentStatusBar(false)
                .withOnDrawerItemClickListener(click)
                .withHeader(R.layout.drawer_header)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withName(R.string.section_stickers)
                                .withIdentifier(1)
                                .withIcon(R.drawable.section_stickers)
                                .withTypeface(Fonts.mFontRobotoLight),

                        new PrimaryDrawerItem()
                                .withName(R.string.section_categories)
                                .withIdentifier(9)
                                .withSelectable(false)
                                .withIcon(R.drawable.section_cats)
                                .withTypeface(Fonts.mFontRobotoLight),

                        new PrimaryDrawerItem()
                                .withName(R.string.section_fav)
                                .withIdentifier(7)
                                .withIcon(R.drawable.section_fav)
                                .withTypeface(Fonts.mFontRobotoLight)
                                .withSelectable(false),

                        new PrimaryDrawerItem()
                                .withName(R.string.section_channel)
                                .withIdentifier(10)
                                .withIcon(R.drawable.section_stickers)
                                .withTypeface(Fonts.mFontRobotoLight)
                                .withSelectable(false),

                        new DividerDrawerItem(),

                        new PrimaryDrawerItem()
                                .withName(R.string.section_share)
                                .withIdentifier(2)
                                .withIcon(R.drawable.section_share)
                                .withTypeface(Fonts.mFontRobotoLight),

                        new PrimaryDrawerItem()
                                .withName(R.string.section_rate_us)
                                .withIdentifier(3)
                                .withIcon(R.drawable.section_rate)
                                .withTypeface(Fonts.mFontRobotoLight)
                                .withSelectable(false),

                        new PrimaryDrawerItem()
                                .withName(R.string.section_alert)
                                .withIdentifier(6)
                                .withIcon(R.drawable.section_alert)
                                .withTypeface(Fonts.mFontRobotoLight)
                                .withSelectable(false),

                        new DividerDrawerItem(),

                        new SecondaryDrawerItem()
                                .withName(R.string.menu_action_about)
                                .withIdentifier(R.string.menu_action_about)
                                .withIcon(R.drawable.section_about)
                                .withSelectable(false)
                                .withTextColorRes(R.color.md_grey_500)
                                .withTypeface(Fonts.mFontRobotoLight),

                        new SecondaryDrawerItem()
                                .withName("More apps")
                                .withIdentifier(8)
                                .withIcon(R.drawable.section_ads)
                                .withTextColorRes(R.color.md_grey_500)
                                .withTypeface(Fonts.mFontRobotoLight),

                        new SecondaryDrawerItem()
                                .withName(R.string.section_exit)
                                .withIdentifier(4)
                                .withIcon(R.drawable.secton_exit)
                                .withTextColorRes(R.color.md_grey_500)
                                .withTypeface(Fonts.mFontRobotoLight)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // Only opening is handled; closing and sliding do nothing.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        Utils.hideSoftKeyboard(MainActivity.this);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .build();
    }

    /**
     * The five-argument callback delegates to the three-argument one and then manages selection: a
     * true result means the click opened something else, so the highlight goes back to previousPos
     * without firing the listener again, while false records the clicked position as the new
     * section.
     */
    Drawer.OnDrawerItemClickListener click = new Drawer.OnDrawerItemClickListener() {
        public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
            boolean result = onItemClick(view, position, drawerItem);
            if (result && previousPos > -1) {
                drawer.setSelection(previousPos, false);
            } else {
                previousPos = position;
            }

            return result;
        }

        @Override
        public boolean onItemClick(View view, int position, IDrawerItem item) {
            // A null item does nothing and is treated like a normal selection.
            if (item == null) {
                return false;
            }

            // The library's identifiers are longs; they are cast to int so the switch can match
            // them.
            switch ((int) item.getIdentifier()) {
                case 1:         // stickers
                case 5:
                    setFragment((int) item.getIdentifier());
                    // Returning false keeps the clicked row highlighted.
                    return false;

                case 2:     // share stickers
                    new ShareStickerPack(MainActivity.this).dialogShareStickers();
                    return true;

                case 3:
                    FragmentAbout.openStore(MainActivity.this);       // rating in store
                    return true;

                case 4:        // exit
                    MainActivity.this.exit();
                    return false;

                case R.string.menu_action_about:
                    startActivity(new Intent(MainActivity.this, ActivityFragments.class)
                            .putExtra("action", "about"));
                    return true;

                case 6:         // notifications settings
                    NotificationSettingsHelper.dialogSettingNotification(MainActivity.this);
                    return true;

                case 7:         // bookmarks
                    startActivity(new Intent(MainActivity.this, ActivityFragments.class)
                            .putExtra("action", "bookmarks"));
                    return true;

                case 8:     // more apps
                    Utils.openUrl("https://play.google.com/store/apps/developer?id=Example+Developer", MainActivity.this);
                    Analytics.sendReport("MoreApps", "click", "");
                    return false;

                case 10:
                    Utils.openUrl("https://t.me/ExampleChannel", MainActivity.this);
                    return true;

                case 9:         // expand or collapse the category items
                    // Collapse removes exactly the identifiers saved by the previous expand.
                    if (mCategoriesOpened) {
                        drawer.removeItems(mOpenedCategoriesIds);
                    } else {
                        // Category rows go in at the position the Categories row has right now.
                        int pos = drawer.getPosition(item);
                        Categories categories = Categories.getInstance();

                        SecondaryDrawerItem[] catItems = new SecondaryDrawerItem[categories.list.size()];
                        mOpenedCategoriesIds = new int[catItems.length];

                        for (int i = 0; i < catItems.length; i++) {
                            Category cat = categories.list.get(i);
                            // The identifier encodes the list index: the third category gets 902,
                            // and the default branch subtracts 900 to find it again.
                            int identifier = 900 + i;
                            catItems[i] = new SecondaryDrawerItem()
                                    .withName(cat.getTitle())
                                    .withLevel(2)
                                    .withIdentifier(identifier)
                                    .withTextColor(Color.WHITE)
                                    .withTypeface(Fonts.mFontRobotoLight);
                            mOpenedCategoriesIds[i] = identifier;
                            // A bundled icon resource is used first; otherwise an icon source is
                            // turned into a Drawable by Categories; a category with neither gets
                            // no icon.
                            if (cat.iconRes != 0) {
                                catItems[i].withIcon(cat.iconRes);
                            } else if (cat.iconSrc != null) {
                                Drawable d = categories.getIcon(cat);
                                catItems[i].withIcon(d);
                            }
                        }

                        drawer.addItemsAtPosition(pos, catItems);
                    }

                    // Flipped after either branch; returning true puts the highlight back on the
                    // previous section.
                    mCategoriesOpened = !mCategoriesOpened;
                    return true;

                default:
                    // category items start at identifier 900
                    if (item.getIdentifier() >= 900) {
                        // Looked up by index in the current category list, so it expects the list
                        // to match the one the rows were built from.
                        Category cat = Categories.getInstance().list.get((int) item.getIdentifier() - 900);
                        Fragment frag = getSupportFragmentManager().findFragmentByTag("topFragment");

                        // If the top fragment is not the sticker list, only the analytics report
                        // below is sent.
                        if (frag != null && frag instanceof FragmentStickersList) {
                            ((FragmentStickersList) frag).searchFromDrawer(cat);
                        }

                        Analytics.sendReport("Category", cat.mName, "");
                        return false;
                    }
                    // Any other identifier goes to setFragment, which acts only on 1 and 7.
                    setFragment((int) item.getIdentifier());
                    return false;
            }
        }
    };

    /**
     * Created as a field, before onCreate runs; NotificationSettingsHelper shows its toasts
     * through it.
     */
    MyToast toast = new MyToast(this);

    /**
     * For identifier 1 puts a new sticker list in the container under the tag "topFragment", which
     * the category search looks up; 7 opens the bookmarks activity and leaves the container as it
     * is; other values do nothing.
     */
    void setFragment(int identifier) {
        Fragment fragment = null;

        switch (identifier) {
            case 1:     // stickers
                fragment = FragmentStickersList.newInstance(this);
                break;

            case 7:     // bookmarks
                startActivity(new Intent(MainActivity.this, ActivityFragments.class)
                        .putExtra("action", "bookmarks"));
                break;
        }

        // Without a fragment there is no banner refresh and no transaction.
        if (fragment == null) return;

        AdUtils.setBanner(this);
        // replace drops whatever is in the container, so there is one "topFragment" at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "topFragment")
                .commit();
    }

    /**
     * Clears the shared Categories instance, then leaves the rest of leaving the screen to
     * AdUtils.onExit.
     */
    private void exit() {
        Categories.mInstance = null;

        AdUtils.onExit(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases break to the superclass result, except About, which returns false
        // directly.
        switch (item.getItemId()) {
            case 2:
                AdUtils.showInterstitialDelayed(this);
                break;

            // The toolbar's home button exits, like Back with the drawer closed.
            case android.R.id.home:
                exit();
                break;
            case R.id.action_share_app:
                Utils.shareText(getString(R.string.menu_action_share_app), getString(R.string.share_app_text) + "\n" + Flavors.getStoreUrl(this), this);
                break;

            case R.id.action_channel:
                Utils.openUrl("https://t.me/ExampleChannel", this);
                break;

            case R.id.action_about:
                startActivity(new Intent(this, ActivityFragments.class)
                        .putExtra("action", "about"));
                return false;

            case R.id.action_send_logs:
                MyLog.sendLog(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a press with it already closed exits.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            exit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
