package com.eltetec.offerwall.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A customer inquiry: its type, the ad it is about, the contact data and the question; and the joined ads to pick from. */
public class CsInfo implements Serializable {
    private String type, adId, phone, email, question;
    private ArrayList<CsAd> ads;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public ArrayList<CsAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<CsAd> ads) {
        this.ads = ads;
    }
}
