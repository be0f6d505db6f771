/*
 * Launcher screen that asks for storage read and write permission when created and opens either
 * the song picker or the list of saved pieces. Before opening the saved pieces it resets the save
 * flag to 0, which the tests tie to no saved toast appearing there.
 */
package com.valviro.musiccutter;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Ad.ShowBanner(this, findViewById(R.id.Banner));

        TextView title = findViewById(R.id.name);
        title.setTypeface(MyAppData.typeface2);

        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public void select(View v) {
        startActivity(new Intent(this, SelectActivity.class));
    }

    public void myMusic(View v) {
        MyAppData.preferences.edit().putInt("save", 0).apply();
        startActivity(new Intent(this, MyMusicActivity.class));
    }
}
