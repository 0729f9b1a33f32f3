/*
 * Builds the About screen from fragment_about: a rate button and a channel button, version and
 * build-date labels, a personalised-ads consent switch and a privacy policy link. The rate button
 * goes through openStore, which asks Flavors for the store URL that matches the install source and
 * opens it. Every view is looked up and wired again on each onCreateView call, and nothing is kept
 * in fields.
 */
package com.brivitor.stickerpackstg.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivitor.stickerpackstg.BuildConfig;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.flavors.Flavors;
import com.brivitor.stickerpackstg.utils.ActUtils;
import com.brivitor.stickerpackstg.utils.CommonUtils;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.Utils;

/**
 * "About" fragment
 */
public class FragmentAbout extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View mRootView = inflater.inflate(R.layout.fragment_about, container, false);

        // The results are cast directly, so the layout must contain these ids as Buttons.
        Button btRate = (Button) ActUtils.getView(mRootView, R.id.btRate);
        Button btChannel = (Button) ActUtils.getView(mRootView, R.id.btChannel);

        btRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore(getActivity());
            }
        });

        btChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrl("https://t.me/ExampleChannel", getContext());
            }
        });

        TextView tvVersion = (TextView) ActUtils.getView(mRootView, R.id.tvVerison);
        // The version name is the build's, not read from the installed package.
        tvVersion.setText("Version: " + BuildConfig.VERSION_NAME);

        TextView tvDate = (TextView) ActUtils.getView(mRootView, R.id.tvDate);
        // buildDate is a string resource, so the setText(int) overload shows its text rather than
        // the number.
        tvDate.setText(R.string.buildDate);
        
        final SwitchCompat switchEnableGDPRPrivacy = ((SwitchCompat) ActUtils.getView(mRootView, R.id.switchEnableGDPRPrivacy));
        // The switch starts from the stored "can_personalize_ad" value, with false passed as the
        // fallback.
        switchEnableGDPRPrivacy.setChecked( Sets.getBoolean("can_personalize_ad", false));
         
        switchEnableGDPRPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // SwitchCompat flips its own state before this listener runs. The flipped switch
                // is passed on to CommonUtils.showAgreeGDPR, and this listener stores nothing
                // itself.
                CommonUtils.showAgreeGDPR(getContext(), switchEnableGDPRPrivacy);
            }
        });
        
        final TextView ptPrivacyPolicy = ((TextView) ActUtils.getView(mRootView, R.id.tvPrivacyPolicy));
        final String url = "https://docs.google.com/document/d/e/EXAMPLE_DOCUMENT_ID/pub";
        ptPrivacyPolicy.setText(Html.fromHtml("<a href='"+url+"'>Privacy Policy</a>"));
        // Without LinkMovementMethod the anchor would render but taps on it would not open the
        // URL.
        ptPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        return mRootView;
    }
    
    /**
     * Open the app store page
     */
    public static void openStore (Context context)
    {
        String url = Flavors.getStoreUrl (context);
        Utils.openUrl (url, context);
    }
}
