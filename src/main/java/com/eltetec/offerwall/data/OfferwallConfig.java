/*
 * Holds the screen settings as a Serializable value, so they travel inside UserInfo through intent
 * extras. The defaults are portrait, not full screen, offerwall type 0, contact control at the
 * bottom, terms dialog shown, and theme colour 0 until UserInfo.initialize sets it.
 */
package com.eltetec.offerwall.data;

import java.io.Serializable;

/** The screens' settings, set through EltetecOfferwall and read by the screens. */
public class OfferwallConfig implements Serializable {
    private boolean portrait = true;
    private boolean fullScreen;
    private int offerwallType;
    private boolean contactPositionTop;
    private boolean showPermissionPopup = true;
    private int themeColor;

    public void setOrientation(boolean portrait) {
        this.portrait = portrait;
    }

    /**
     * Same effect as setOrientation; it only delegates to it.
     */
    public void applyOrientation(boolean portrait) {
        setOrientation(portrait);
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setOfferwallType(int offerwallType) {
        this.offerwallType = offerwallType;
    }

    public int getOfferwallType() {
        return offerwallType;
    }

    public void setContactPositionTop(boolean contactPositionTop) {
        this.contactPositionTop = contactPositionTop;
    }

    public boolean isContactPositionTop() {
        return contactPositionTop;
    }

    /** Whether the terms dialog comes before the permissions. */
    public void setShowPermissionPopup(boolean showPermissionPopup) {
        this.showPermissionPopup = showPermissionPopup;
    }

    /**
     * Reads the flag set by setShowPermissionPopup, which is true until changed.
     */
    public boolean needsTermsAgree() {
        return showPermissionPopup;
    }

    /**
     * Package-private, so only code in this package sets it; UserInfo.initialize does so from the
     * app's colour resource.
     */
    void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public int getThemeColor() {
        return themeColor;
    }
}
