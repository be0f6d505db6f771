// Stand-in for the ad network, which is not rebuilt here: it shows no ads and only logs what it would show.
package com.valviro.musiccutter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class Ad {

    static final String TAG = "Ad";

    public static void InitializeAds(Context context) {
        Log.i(TAG, "InitializeAds " + context.getPackageName());
    }

    public static void ShowBanner(Activity activity, View container) {
        Log.i(TAG, "ShowBanner " + activity.getLocalClassName());
    }

    public static void ShowMiddleSplash(Activity activity) {
        Log.i(TAG, "ShowMiddleSplash " + activity.getLocalClassName());
    }
}
