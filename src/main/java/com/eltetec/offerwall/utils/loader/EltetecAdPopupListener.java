package com.eltetec.offerwall.utils.loader;

/** The popup ads' listener (given by Unity): no ad to show for "open" or "close". */
public interface EltetecAdPopupListener {
    void adNotFound(String adCallType);
}
