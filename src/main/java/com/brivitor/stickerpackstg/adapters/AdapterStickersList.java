/*
 * Backs a sticker-pack list with one of two row layouts, full or compact. The layout is chosen
 * once, in the constructor, from the "compact_view" setting. Images go through an ImageCache whose
 * callback calls notifyDataSetChanged, so rows rebind when a picture arrives. Every bind stores
 * the current StickerPack in view tags, which lets the shared click listeners look up the item of
 * a recycled row. releaseImages trims the cache entries of rows well above the first visible
 * position.
 */
package com.brivitor.stickerpackstg.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.stickerpackstg.DialogShowImage;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.ActUtils;
import com.brivitor.stickerpackstg.utils.ImageCache;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.Utils;

import java.util.ArrayList;

public class AdapterStickersList extends BaseAdapter {

    /**
     * addAll appends here without notifying, so the caller must call notifyDataSetChanged
     * afterwards.
     */
    public ArrayList<StickerPack> list = new ArrayList<>();

    private final LayoutInflater inflater;
    public FragmentManager mFm;
    public ImageCache imgCache;
    /**
     * 1 selects the full layout and 2 the compact one; getItemViewType maps these to 0 and 1.
     */
    public int viewType = 1;

    // refreshes the list when an image is loaded
    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    private final String pinnedPostTitle;
    private final String pinnedButton;

    public AdapterStickersList(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imgCache = new ImageCache(context);
        // The cache keeps at most 20 images and runs refresh each time a load finishes.
        imgCache.setCacheLimit(20).setCallback(refresh)
                .setReadFromCacheWhenIgnored(true)
                .setSaveImagesAsUrlHashSet(true);
        pinnedPostTitle = context.getString(R.string.pinned_post_title);
        // An empty value means pinned packs keep the normal button caption.
        pinnedButton = Sets.getString("pinned_button","");
        if (Sets.getBoolean("compact_view", false)) {
            viewType = 2;
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public StickerPack getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list changes.
        return position;
    }

    /**
     * Select text view or compact view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before convertView is replaced. Listeners are attached only to newly inflated
        // views, because they don't depend on the item; tags are refreshed on every bind.
        boolean isNewView = (convertView == null);
        if (viewType == 2) {
            return getViewCompact(position, convertView, parent);
        }
        final StickerPack item = getItem(position);

        //FullText view holder
        View view;
        if (isNewView) {
            view = inflater.inflate(R.layout.sticker_item, parent, false);
        } else {
            view = convertView;
        }

        TextView txtViewDesc = (TextView) ActUtils.getHolderVIew(view, R.id.textViewDescription);
        ImageView imageView = (ImageView) ActUtils.getHolderVIew(view, R.id.stickersImage);
        Button btnAdd = (Button) ActUtils.getHolderVIew(view, R.id.buttonAdd);
        //popup button
        ImageButton imgButton = (ImageButton) ActUtils.getHolderVIew(view, R.id.btnPopup);
        //date view
        TextView textViewDate = (TextView) ActUtils.getHolderVIew(view, R.id.textViewDate);
        //icon favourite
        ImageView imgFavourite = (ImageView) ActUtils.getHolderVIew(view, R.id.imgFavourite);
        //is installed icon
        ImageView imgInstalled = (ImageView) ActUtils.getHolderVIew(view, R.id.imgInstalled);
        //pinned sticker
        ImageView imgPinned = (ImageView) ActUtils.getHolderVIew(view, R.id.imgPinned);

        //System Holders
        btnAdd.setTag(item);
        // Recycled rows show different items, so the tags must be reset on each bind for the
        // listeners to read the right pack.
        imageView.setTag(item);
        // The popup button uses keyed tags: the item under id_item, and this adapter under
        // id_adapter.
        imgButton.setTag(R.id.id_item, item);

        //button caption
        if (item.isPinned && !pinnedButton.isEmpty()) {
            btnAdd.setText(pinnedButton);
        } else if (item.showForce) {
            btnAdd.setText(R.string.stickers_open);
        } else {
            btnAdd.setText(R.string.stickers_add);
        }

        //event listeners
        if (isNewView) {
            btnAdd.setOnClickListener(onBtnAddClick);
            imageView.setOnClickListener(onCompactClick);
            imgButton.setOnClickListener(FragmentStickersList.popupClick);
            imgButton.setTag(R.id.id_adapter, this);
            txtViewDesc.setMovementMethod(LinkMovementMethod.getInstance());
            txtViewDesc.setLinkTextColor(parent.getResources().getColorStateList(R.color.links_selector));
        }

        txtViewDesc.setText(item.mPrintText);

        //date & pinned
        if (item.date != 0) {
            textViewDate.setText(item.isPinned ? String.format("(%s) %s", pinnedPostTitle, item.getDate()) : item.getDate());
            if (textViewDate.getVisibility() != View.VISIBLE) {
                textViewDate.setVisibility(View.VISIBLE);
            }
        } else if (item.isPinned) {
            textViewDate.setText(pinnedPostTitle);
            textViewDate.setVisibility(View.VISIBLE);
        } else {
            textViewDate.setVisibility(View.GONE);
        }
        //image
        if (!item.image_url.isEmpty()) {
            // Shows the loading drawable until the cache has the image; the finished load then
            // triggers refresh.
            imgCache.setImageOrLoad(imageView, item.image_url, R.drawable.loading);
            if (imageView.getVisibility() == View.GONE) {
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
        setIconVisible(imgFavourite, item.isFav ? View.VISIBLE : View.GONE);
        setIconVisible(imgInstalled, item.isInstalled ? View.VISIBLE : View.GONE);
        setIconVisible(imgPinned, item.isPinned ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Handler for button on item
     */
    public static View.OnClickListener onBtnAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            final StickerPack item = (StickerPack) v.getTag();
            int vId = v.getId();
            // Only these three views open the pack; a click on any other view is ignored. The
            // listener is static, so every adapter shares it.
            if (vId == R.id.buttonAdd ||
                    vId == R.id.id_image_full ||
                    vId == R.id.stickersImage) {
                FragmentStickersList.preOpenSticker(item, context);
            }
        }
    };

    /**
     * Compact view method
     */
    private View getViewCompact(int position, View convertView, ViewGroup viewGroup) {
        // Same recycling rule as the full layout: listeners are bound once, and the tags are
        // updated on every bind.
        boolean isNewView = (convertView == null);
        //Compact holder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_mini, viewGroup, false);
        }
        final StickerPack item = getItem(position);

        //get holders
        TextView textViewDescr = (TextView) ActUtils.getHolderVIew(convertView, R.id.text);
        ImageView imageView = (ImageView) ActUtils.getHolderVIew(convertView, R.id.stickerImageMini);
        //icon favourite
        ImageView imgFavourite = (ImageView) ActUtils.getHolderVIew(convertView, R.id.imgFavourite);
        //is installed icon
        ImageView imgInstalled = (ImageView) ActUtils.getHolderVIew(convertView, R.id.imgInstalled);
        //pinned icon
        ImageView imgPinned = (ImageView) ActUtils.getHolderVIew(convertView, R.id.imgPinned);
        //menu button
        ImageButton btnMenu = (ImageButton) ActUtils.getHolderVIew(convertView, R.id.btnPopup);
        //set text
        textViewDescr.setText(item.mPrintText);
        //set image
        if (!item.image_url.isEmpty()) {
            imgCache.setImageOrLoad(imageView, item.image_url, R.drawable.loading);
            // A cached image is drawn unscaled with MATRIX, while the loading placeholder is
            // stretched with FIT_XY.
            if (imgCache.hasImage(item.image_url)) {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            if (imageView.getVisibility() == View.GONE) {
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        //event listenere
        if (isNewView) {
            imageView.setOnClickListener(onCompactClick);
            btnMenu.setOnClickListener(FragmentStickersList.popupClick);
            btnMenu.setTag(R.id.id_adapter, this);
            textViewDescr.setMovementMethod(LinkMovementMethod.getInstance());
            textViewDescr.setLinkTextColor(viewGroup.getResources().getColorStateList(R.color.links_selector));
            //set click on compact title to open the image dialog
            textViewDescr.setOnClickListener(onCompactClick);
        }

        //set click holders
        btnMenu.setTag(R.id.id_item, item);
        imageView.setTag(item);
        // The text shares onCompactClick, so it needs the item tag as well.
        textViewDescr.setTag(item);
        //set image visiblity
        setIconVisible(imgFavourite, item.isFav ? View.VISIBLE : View.GONE);
        setIconVisible(imgInstalled, item.isInstalled ? View.VISIBLE : View.GONE);
        setIconVisible(imgPinned, item.isPinned ? View.VISIBLE : View.GONE);
        return convertView;
    }
    //end compact view

    /**
     * Handler for button on compact view
     */
    public View.OnClickListener onCompactClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            StickerPack item = (StickerPack) v.getTag();
            // Both compact views and the full-layout image open the image dialog. It appears only
            // when the context resolves to an Activity, and mFm must already be set by the owner
            // of the adapter.
            switch (v.getId()) {
                case R.id.stickerImageMini:
                case R.id.text:
                case R.id.stickersImage: {
                    Activity currentAct = ActUtils.scanForActivity(context);
                    if (currentAct != null) {
                        DialogShowImage.showImage(item, currentAct, mFm);
                    }
                }
                break;
            }
        }
    };

    @Override
    public int getViewTypeCount() {
        // Two types keep separate recycle pools, so a row of one layout is never handed back for
        // the other. All rows report the same type because viewType applies to the whole adapter.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType == 1 ? 0 : 1;
    }

    private void setIconVisible(View v, int visiblity) {
        // Skips the call when the visibility already matches.
        if (v.getVisibility() != visiblity) {
            v.setVisibility(visiblity);
        }
    }

    public void addAll(ArrayList<StickerPack> mList) {
        list.addAll(mList);
    }


    /**
     * Lets only one release thread run at a time; calls made while it is set are simply dropped.
     */
    private boolean isClearing = false;

    public void releaseImages(final int firstPos) {
        if (!isClearing) {
            isClearing = true;
            Thread t = new Thread() {

                @Override
                public void run() {
                    // With firstPos 100, the upper border is 90 and the lower border 40, so items
                    // 40..89 lose their cached images, and the 10 rows just above the first
                    // visible one keep theirs. When firstPos is below 60 the lower border is
                    // negative and nothing is removed.
                    int cacheBorderUp = firstPos;
                    cacheBorderUp -= 10;//get up for cach load after
                    int cacheBorderDown = cacheBorderUp - 50;
                    if (cacheBorderDown >= 0) {
                        for (int i = cacheBorderDown; i < cacheBorderUp; i++) {
                            String url = getItem(i).image_url;
                            if (url != null)
                                imgCache.remove(url);
                        }
                    }
                    // The flag is held for 200 ms after the work, which throttles repeated scroll
                    // calls.
                    Utils.sleep(200);
                    isClearing = false;
                }
            };
            t.start();
        }
    }
}
