/*
 * Serializable holder for one ad's app key, title, comment, package name and image references. It
 * is filled through setters and read through getters with no validation. Because it is
 * Serializable, it can be put into Intent extras or Bundles as is.
 */
package com.eltetec.offerwall.ad.model;

import java.io.Serializable;

public class AdItem implements Serializable {

    /**
     * Every field starts as null and stays null until its setter runs. Setters store their
     * argument unchanged, so empty strings and nulls pass straight through.
     */
    private String appKey;
    private String appIcon;
    private String openImage;
    private String closeImage;
    private String bannerImage;
    private String title, comment;
    private String packageName;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setOpenImage(String openImage) {
        this.openImage = openImage;
    }

    public void setCloseImage(String closeImage) {
        this.closeImage = closeImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getOpenImage() {
        return openImage;
    }

    public String getCloseImage() {
        return closeImage;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Builds a multi-line dump with one "label : value" line per field, ending with the package
     * line and no trailing newline. StringBuilder.append writes an unset field as the text null
     * rather than throwing.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Any exception is only printed. The text built up to that point is still returned below,
        // so toString never propagates a failure.
        try {
            builder.append("===== AdItem : \n")
                    .append("appkey : ").append(getAppKey()).append("\n")
                    .append("title : ").append(getTitle()).append("\n")
                    .append("comment : ").append(getComment()).append("\n")
                    .append("icon : ").append(getAppIcon()).append("\n")
                    .append("banner : ").append(getBannerImage()).append("\n")
                    .append("open : ").append(getOpenImage()).append("\n")
                    .append("close : ").append(getCloseImage()).append("\n")
                    .append("package : ").append(getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
