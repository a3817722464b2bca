/*
 * Stand-in for the ad service's AdView (com.google.android.gms.ads), which is not rebuilt here:
 * a plain view with the members the app calls. It shows no ad and fetches nothing; it only
 * remembers the request it was asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdRequest loadedRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        loadedRequest = adRequest;
    }

    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loadedRequest = null;
    }
}
