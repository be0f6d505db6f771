/*
 * Loads two font faces from assets and opens the private "setting" preferences at application
 * start, exposing them and the application context through static fields.
 */
package com.valviro.musiccutter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

public class MyAppData extends Application {

    /**
     * These statics stay null until onCreate has run, so read them only after the application
     * starts.
     */
    public static Typeface typeface1 , typeface2;
    public static SharedPreferences preferences;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        typeface1 =
                Typeface.createFromAsset(getAssets(), "IRANYekanMobileMedium.ttf");
        typeface2 =
                Typeface.createFromAsset(getAssets(), "IRANYekanMobileBlack.ttf");
        preferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        context = getApplicationContext();

        Ad.InitializeAds(this);
    }


}
