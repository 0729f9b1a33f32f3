/*
 * Keeps the sticker category list the app shows, as one shared instance. The constructor loads
 * categories from the local database, or builds a built-in list when the database has none, and
 * sorts them by title without regard to case. It then starts a background thread that, once more
 * than seven whole days have passed since the last download, asks Firebase.loadCategories for a
 * newer set and preloads its remote icons. When that download saves new categories it sets
 * mCategoriesUpdated, so the next getInstance call builds a fresh instance from the database.
 * Icons are served through an ImageCache kept in its own subdirectory.
 */
package com.brivitor.stickerpackstg.api;

import android.graphics.drawable.Drawable;

import com.brivitor.stickerpackstg.App;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.entity.Category;
import com.brivitor.stickerpackstg.utils.ImageCache;
import com.brivitor.stickerpackstg.utils.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Categories {

    public static Categories mInstance;
    /**
     * Set by Firebase.loadCategories after it stores a new list; getInstance clears it and
     * rebuilds, so code still holding the old instance keeps the old list.
     */
    public static boolean mCategoriesUpdated;
    public ArrayList<Category> list = new ArrayList<>();
    private ImageCache icons = new ImageCache(App.getContext());
    /**
     * Static, so the check in loadNewCategories sees a download started by any instance, not only
     * this one.
     */
    private static boolean isLoading;

    public static Categories getInstance() {
        if (mInstance == null || mCategoriesUpdated) {
            if (mCategoriesUpdated) {
                mCategoriesUpdated = false;
            }
            mInstance = new Categories();
        }
        return mInstance;
    }

    public Categories() {
        icons.setSubDirectory("category_icons");
        icons.setReadFromCacheDirectly(true);

        ArrayList<Category> stored = DBHelper.getDB().getCategories();
        if (stored == null || stored.isEmpty()) {
            populateList();
        } else {
            // The stored list replaces the empty field list and populateList is skipped, so
            // built-in entries appear only while the database is empty.
            list = stored;
            Collections.sort(list, new IgnoreCaseComparatorAlphabet());

            // replace to drawable
            for (Category category : list) {
                // An iconSrc of the form d-name points to a bundled drawable: for d-cat_music the
                // prefix is cut to cat_music and looked up by name, and getIdentifier returns 0
                // when no such drawable exists.
                if (category.iconSrc.startsWith("d-")) {
                    String res = category.iconSrc.substring(2);
                    category.iconRes = App.getContext().getResources().getIdentifier(res, "drawable", "com.brivitor.stickerpackstg");
                }
            }
        }
        // Runs on every construction, including each rebuild after an update; the isLoading flag
        // and the stored timestamp keep repeat runs from downloading again.
        new Thread(loadNewCategories).start();
    }

    Runnable loadNewCategories = new Runnable() {
        @Override
        public void run() {
            if (isLoading) {
                return;
            }
            isLoading = true;
            // Days since the last download, truncated: a gap of 7.9 days gives 7 and skips the
            // request, while 8 days loads. With no stored timestamp the gap counts from the epoch,
            // so the first run loads.
            long lastCAt = Sets.getLong("ts.categories", 0);
            long diff = System.currentTimeMillis() - lastCAt;
            int timeUpd = (int) (diff / 1000 / 60 / 60 / 24);
            if (timeUpd > 7) {
                Firebase firebase = new Firebase();
                ArrayList<Category> list = firebase.loadCategories();
                // The timestamp is saved even when the list is empty, as it is when the server
                // version is not newer or parsing failed, so the next try waits another week.
                Sets.set("ts.categories", System.currentTimeMillis());
                for (Category category : list) {
                    if (category.iconSrc != null
                            && !category.iconSrc.isEmpty()
                            && !category.iconSrc.startsWith("d-")) {
                        // Fetched only to fill the icon cache; the returned drawable is discarded.
                        icons.getDrawable(category.iconSrc); // preload icons
                    }
                }
            }
            isLoading = false;
        }
    };

    private void populateList() {
        list.add(new Category("Animals", "Animals", "Животные", "#animals", R.drawable.cat_animals));
        list.add(new Category("Sport", "Sport", "Спорт", "#sport", R.drawable.cat_sport));
        list.add(new Category("Celebrities", "Celebrities", "Знаменитости", "#celebrities", R.drawable.cat_celebrities));
        list.add(new Category("Games", "Games", "Игры", "#game", R.drawable.cat_games));
        list.add(new Category("Music", "Music", "Музыка", "#music", R.drawable.cat_music));
        list.add(new Category("Cartoons", "Cartoons", "Мультфильмы", "#cartoons", R.drawable.cat_cartoons));
        list.add(new Category("Emoji", "Emoji", "Смайлы", "#emoji", R.drawable.cat_smiles));

        list.add(new Category("Anime", "Anime", "Anime", "#anime", R.drawable.cat_anime));
        list.add(new Category("tv", "TV", "ТВ", "#tv", R.drawable.cat_tv));
        list.add(new Category("Girls", "Girls", "Девушки", "#girls", R.drawable.cat_girls));

        // Unlike the other entries, this one gets a remote iconSrc on top of its resource id.
        Category best = new Category("TelegramOfficial", "Telegram Official", "Telegram Official", "#TelegramTheBestStickers", R.mipmap.ic_launcher);
        best.iconSrc = "http://i6.imageban.ru/out/2018/05/03/4be3f3f15c8c93641168c978b6797fff.png";
        list.add(best);

        Collections.sort(list, new IgnoreCaseComparatorAlphabet());
    }

    /**
     * Titles come in list order, which is the case-insensitive title order set when the list was
     * built.
     */
    public List<String> getItems() {
        List<String> dataList = new ArrayList<>(list.size());
        for (Category category : list) {
            dataList.add(category.getTitle());
        }
        return dataList;
    }

    /**
     * Exact, case-sensitive match on getTitle; returns the first match, or null when none matches.
     */
    public Category getItemByTitle(String title) {
        for (Category category : list) {
            if (category.getTitle().equals(title)) {
                return category;
            }
        }
        return null;
    }

    static class IgnoreCaseComparatorAlphabet implements Comparator<Category> {
        IgnoreCaseComparatorAlphabet() {
        }

        @Override
        public int compare(Category sourceA, Category sourceB) {
            return sourceA.getTitle().compareToIgnoreCase(sourceB.getTitle());
        }
    }

    /**
     * May return null when the cache has no image for iconSrc. Bounds are set to the intrinsic
     * size because a drawable draws only inside its bounds, which start empty.
     */
    public Drawable getIcon(Category category) {
        Drawable drawable = icons.getDrawable(category.iconSrc);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        return drawable;
    }
}
