package com.eltetec.offerwall.ad.nativead;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ad.AdJoinHandler;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.utils.image.core.ImageLoader;
import com.eltetec.offerwall.utils.loader.EltetecAdNativeListener;

/**
 * The native ad: the bound ad's icon, title, comment and image, shown over the activity's content.
 * Unity reports the clicks by app key; a click on the bound ad joins it.
 */
public class NativeAdView {
    private final Activity activity;
    private final EltetecAdNativeListener listener;
    private final View view;
    private AdItem item;

    public NativeAdView(Activity activity, EltetecAdNativeListener listener) {
        this.activity = activity;
        this.listener = listener;
        view = LayoutInflater.from(activity).inflate(R.layout.layout_eltetec_ad_native, null);
    }

    public void bind(AdItem item) {
        this.item = item;
        ((TextView) view.findViewById(R.id.text_eltetec_ad_native_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.text_eltetec_ad_native_comment)).setText(item.getComment());
        display(item.getAppIcon(), R.id.image_eltetec_ad_native_icon);
        display(item.getBannerImage(), R.id.image_eltetec_ad_native_image);
    }

    private void display(String url, int id) {
        ImageView image = view.findViewById(id);
        image.setImageDrawable(null);
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, image);
        }
    }

    public void show() {
        if (view.getParent() == null) {
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        view.setVisibility(View.VISIBLE);
    }

    /** Joins the bound ad when the key is its app key: onClickResult(true); any other key: false. */
    public void click(String appKey) {
        if (item != null && appKey.equals(item.getAppKey())) {
            new AdJoinHandler(activity).joinAfterPermission(activity, item);
            listener.onClickResult(true);
        } else {
            listener.onClickResult(false);
        }
    }

    /** Unity calls this from its own thread: the view is taken away on the UI thread. */
    public void destroy() {
        item = null;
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
