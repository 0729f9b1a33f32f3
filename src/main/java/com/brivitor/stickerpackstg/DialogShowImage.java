/*
 * Full-screen dialog that previews a sticker pack's image with one action button and a close icon,
 * all built in code rather than from a layout. showImage hands it the pack and the activity
 * directly and retains the instance. onCreateView builds the views each time a view is needed, and
 * dismisses instead if the pack or a context is gone. Tapping the image or the button passes the
 * pack to FragmentStickersList.preOpenSticker and closes the dialog.
 */
package com.brivitor.stickerpackstg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivitor.stickerpackstg.entity.StickerPack;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.ImageCache;
import com.brivitor.stickerpackstg.utils.MyToast;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.Utils;

/**
 * A dialog for preview pack. Call showImage(StickerPack, Activity, FragmentManager) to show it.
 */
public class DialogShowImage extends DialogFragment {

    /**
     * Both fields are set only by showImage, not from arguments. sticker survives configuration
     * changes only because the instance is retained; mContext is let go with the view, and a view
     * built again takes the new host activity.
     */
    private Context mContext;
    private StickerPack sticker;


    /**
     * The empty public constructor lets the framework re-create the fragment; its fields then stay
     * null, which onCreateView handles.
     */
    public DialogShowImage() {
    }

    public static void showImage(StickerPack sticker, Activity activity, FragmentManager fm) {

        DialogShowImage dialogShowImage = new DialogShowImage();
        dialogShowImage.sticker = sticker;
        dialogShowImage.mContext = activity;
        // Keeps sticker across rotation. After the process is re-created it is null, and
        // onCreateView dismisses.
        dialogShowImage.setRetainInstance(true);
        dialogShowImage.show(fm, "ds");
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message of a retained instance's dialog, so tearing down the view on
        // a configuration change does not report a dismissal back to the fragment and close it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        // Drops the old activity so it is not held across re-creation.
        mContext = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is read when the dialog is created later, so it has to be set during onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart() {
        if (getDialog() != null) {
            // Runs before super.onStart, which shows the dialog, so the window already fills the
            // screen with a transparent background and the white layout is the only visible
            // backdrop.
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogImagePreviewAnimation;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // After rotation, onDestroyView has cleared mContext, so the new host activity is used;
        // with no host, nothing can be built.
        if (mContext == null) {
            mContext = getActivity();
            if (mContext == null) {
                dismiss();
                return null;
            }
        }

        if (sticker == null){
            dismiss();
            return null;
        }

        RelativeLayout relative = new RelativeLayout(mContext);
        relative.setBackgroundColor(Color.WHITE);


        ImageView bigImage = new ImageView(mContext);

        RelativeLayout.LayoutParams imageParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

         // The image fills the width and is centered vertically; the button bar is pinned to the
         // bottom and may overlap it.
         imageParameters.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bigImage.setBackgroundColor(Color.WHITE);
        bigImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bigImage.setAdjustViewBounds(true);
        relative.addView(bigImage, imageParameters);


        ImageCache imageCache = new ImageCache(mContext).setSaveImagesAsUrlHashSet(true);
        imageCache.loadImageToView(sticker.image_url, bigImage, R.drawable.loading);


        LinearLayout buttonLayout = new LinearLayout(mContext);
        buttonLayout.setBackgroundColor(Color.WHITE);
        imageParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imageParameters.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        relative.addView(buttonLayout, imageParameters);

        Button buttonOpen = new Button(mContext);
        int pad8 = Utils.getPixelsFromDp(8);

        int resID = R.id.buttonAdd;
        buttonOpen.setId(resID);
        buttonOpen.setBackgroundResource(Utils.getResourceAttr(mContext, R.attr.selectableItemBackground));
        buttonOpen.setTextColor(mContext.getResources().getColor(R.color.md_blue_500));
        buttonLayout.setPadding(0, pad8, 0, pad8);
        buttonLayout.addView(buttonOpen);

        // The label is chosen in order: a pinned pack uses the stored "pinned_button" text when it
        // is non-empty, otherwise a pack with showForce reads as open and any other as add. For
        // example, a pinned pack whose stored label is empty falls through to the showForce check.
        if (sticker.isPinned && !Sets.getString("pinned_button", "").isEmpty())
            buttonOpen.setText(Sets.getString("pinned_button", ""));
        else if (sticker.showForce)
            buttonOpen.setText(R.string.stickers_open);
        else
            buttonOpen.setText(R.string.stickers_add);

        bigImage.setId(R.id.id_image_full);
        // One listener serves both the image and the button, so either tap opens the pack the same
        // way.
        View.OnClickListener preOpen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentStickersList.preOpenSticker(sticker, mContext);
                dismiss();
            }
        };
        bigImage.setOnClickListener(preOpen);
        buttonOpen.setOnClickListener(preOpen);

        // It is added with no layout rules, so it sits at the top-left; because it is added after
        // the image and the button bar, it is drawn above them.
        ImageView close = new ImageView(mContext);
        close.setImageResource(R.drawable.ic_close_black_24dp);
        relative.addView(close);
        close.setBackgroundResource(Utils.getResourceAttr(mContext, android.R.attr.selectableItemBackground));
        close.setPadding(pad8, pad8, pad8, pad8);

        // A long press only explains the icon with a toast; a normal tap dismisses.
        close.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyToast.toast(mContext, R.string.toast_close);
                return true;
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return relative;
    }


}
