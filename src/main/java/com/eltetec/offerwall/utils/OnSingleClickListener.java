package com.eltetec.offerwall.utils;

import android.os.SystemClock;
import android.view.View;

/** A click listener that lets through one click and ignores the repeats of the next 600 ms. */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private long lastClick;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < 600) {
            return;
        }
        lastClick = now;
        onSingleClick(v);
    }
}
