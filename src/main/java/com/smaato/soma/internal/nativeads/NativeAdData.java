/*
 * Holds the display fields of one native ad (text, rating, image and icon URLs, call to action)
 * plus tracker URL lists, filled by setters and read back by getters. Nothing is validated: unset
 * strings stay null and rating stays 0. Getters return the live tracker vectors, so callers share
 * and can change them.
 */
package com.smaato.soma.internal.nativeads;

import com.facebook.ads.k;

import java.util.Vector;

public class NativeAdData {
    String title;
    String body;
    String socialContext;
    float rating;
    String imageUrl;
    String iconUrl;
    String callToAction;
    /**
     * Starts as an empty synchronized Vector, but setImpressionTrackers replaces it outright, so
     * passing null makes getImpressionTrackers return null.
     */
    Vector<String> impressionTrackers = new Vector<>();
    /**
     * Grows only through addClickTracker, which appends duplicates as given; with no setter, this
     * reference never changes.
     */
    Vector<String> clickTrackers = new Vector<>();
    k nativeAd;

    public Vector<String> getClickTrackers() {
        return this.clickTrackers;
    }

    /**
     * Stores the caller's vector itself, not a copy.
     */
    public void setImpressionTrackers(Vector<String> impressionTrackers) {
        this.impressionTrackers = impressionTrackers;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getIconUrl() {
        return this.iconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final String getSocialContext() {
        return this.socialContext;
    }

    public final void setSocialContext(String socialContext) {
        this.socialContext = socialContext;
    }

    public final float getRating() {
        return this.rating;
    }

    public final void setRating(float rating) {
        this.rating = rating;
    }

    public final Vector<String> getImpressionTrackers() {
        return this.impressionTrackers;
    }

    public final void addClickTracker(String clickTracker) {
        this.clickTrackers.add(clickTracker);
    }

    public k getNativeAd() {
        return this.nativeAd;
    }

    public void setNativeAd(k nativeAd) {
        this.nativeAd = nativeAd;
    }
}
