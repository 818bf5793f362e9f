package com.eltetec.offerwall.ad.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ad.AdJoinHandler;
import com.eltetec.offerwall.ad.model.AdInfo;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.utils.OnSingleClickListener;
import com.eltetec.offerwall.utils.image.core.ImageLoader;
import com.eltetec.offerwall.utils.loader.EltetecAdBannerListener;

/**
 * The banner ad: the ad's banner image across the activity, over its content, at the top
 * (position 1) or the bottom (2), its height in pixels as Unity gives it. A click joins the ad.
 */
public class BannerAdView {
    private final Activity activity;
    private final EltetecAdBannerListener listener;
    private final ImageView view;
    private AdItem item;

    public BannerAdView(final Activity activity, EltetecAdBannerListener listener) {
        this.activity = activity;
        this.listener = listener;
        view = (ImageView) LayoutInflater.from(activity).inflate(R.layout.layout_eltetec_ad_banner, null);
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                new AdJoinHandler(activity).joinAfterPermission(activity, item);
            }
        });
    }

    /** Lays out the ad's banner; an ad without a banner image is reported as not found. */
    public void show(AdItem item, int position, int height) {
        if (TextUtils.isEmpty(item.getBannerImage())) {
            listener.adNotFound();
            return;
        }
        this.item = item;
        int gravity = position == AdInfo.BANNER_POSITION_TOP ? Gravity.TOP : Gravity.BOTTOM;
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity));
        ImageLoader.getInstance().displayImage(item.getBannerImage(), view);
        view.setVisibility(View.VISIBLE);
    }

    /** Puts the banner over the activity's content (once; a shown banner is only laid out again). */
    public void attach() {
        if (item != null && view.getParent() == null) {
            activity.addContentView(view, view.getLayoutParams());
        }
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    /** Unity calls this from its own thread: the view is taken away on the UI thread. */
    public void destroy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }
}
