/*
 * Shows every audio file MediaStore lists, except paths containing this app's package name, so the
 * user can preview one and pick it for cutting. onCreate fills arrayList through addSongs and
 * gives it to Adaptor. Each row offers a play toggle on a static MediaPlayer, and tapping the row
 * opens CutActivity with the song's name and path and closes this screen. Play-icon state uses the
 * same "last" preference key as the saved-files list.
 */
package com.valviro.musiccutter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class SelectActivity extends AppCompatActivity {
    private ArrayList<Songs> arrayList;
    Adaptor adaptor;
    ArrayList<MyItem> musicList = new ArrayList<>();
    File musicDir;
    public SharedPreferences sp;
    ListView listView;
    /**
     * Static, and separate from the saved-files screen's player, so it outlives this activity
     * instance until it is released.
     */
    private static MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.media_select);
        Ad.ShowBanner(this, findViewById(R.id.Banner));

        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(winParams);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        TextView title = findViewById(R.id.name);
        title.setTypeface(MyAppData.typeface1);
        listView = findViewById(R.id.list);
        sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        arrayList = new ArrayList<>();
        // arrayList must exist before addSongs appends to it. The adapter is created afterwards,
        // so its first count already includes the loaded songs.
        addSongs();
        adaptor = new Adaptor(getApplicationContext(), arrayList);
        listView.setAdapter(adaptor);
    }

    /**
     * Creates the directory if needed and returns bare file names, or null when the folder has no
     * entries.
     */
    public ArrayList<String> GetFiles(String DirectoryPath) {
        ArrayList<String> Myfiles = new ArrayList<>();
        File f = new File(DirectoryPath);

        f.mkdirs();
        File[] files = f.listFiles();
        if (files.length == 0)
            return null;
        else {
            for (int i = 0; i < files.length; i++)
                Myfiles.add(files[i].getName());
        }

        return Myfiles;
    }

    /**
     * Builds each row fresh from arrayList. names refers to the same list, so getCount and the
     * displayed titles agree.
     */
    public class Adaptor extends ArrayAdapter<String> {
        private final ArrayList<Songs> names;

        public Adaptor(Context context, ArrayList<Songs> names) {
            super(context, R.layout.my_music_row);
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.media_select_row, parent, false);
            TextView name = row.findViewById(R.id.row_title);
            final ImageView play = row.findViewById(R.id.play);
            RelativeLayout rowLayout = row.findViewById(R.id.row);
            name.setText(arrayList.get(position).getSongTitle());
            name.setTypeface(MyAppData.typeface1);
            // Overwritten on every row draw, so it ends up holding the last row rendered.
            sp.edit().putInt("current_pos", position).apply();
            int last = MyAppData.preferences.getInt("last", 0);
            // Shows pause only on the row stored as "last", and only while a player exists and is
            // playing.
            if (mediaPlayer != null && position == last) {
                if (mediaPlayer.isPlaying()) {
                    play.setTag("pause");
                    play.setImageResource(R.drawable.pause1);
                }
            } else {
                play.setTag("play");
                play.setImageResource(R.drawable.play1);
            }
            play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (play.getTag().equals("play")) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                        // The MediaStore DATA path is parsed as a Uri. create returns null if the
                        // file cannot be opened, and the click then does nothing more.
                        mediaPlayer = MediaPlayer.create(SelectActivity.this, Uri.parse(names.get(position).getSongPath()));
                        if (mediaPlayer == null)
                            return;
                        mediaPlayer.start();
                        // When the track ends, releases the player, clears the static field and
                        // resets this row to the play icon.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                try {
                                    mp.stop();
                                    mp.release();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                    play.setImageResource(R.drawable.play1);
                                    play.setTag("play");
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        play.setImageResource(R.drawable.pause1);
                        play.setTag("pause");
                    } else {
                        // Stopping releases the player only while it is playing; the icon returns
                        // to play either way.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                        play.setImageResource(R.drawable.play1);
                        play.setTag("play");
                    }
                    // Saving the toggled row and redrawing moves the pause icon to that row and
                    // resets all the others.
                    SharedPreferences.Editor editor = MyAppData.preferences.edit();
                    editor.putInt("last", position);
                    editor.apply();
                    notifyDataSetChanged();
                }
            });

            // Tapping the row body stops any preview before leaving, so audio does not keep
            // playing under CutActivity.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                    Intent intent = new Intent(SelectActivity.this, CutActivity.class);
                    intent.putExtra("name", arrayList.get(position).getSongTitle());
                    intent.putExtra("path", arrayList.get(position).getSongPath());
                    startActivity(intent);
                    // Finishing takes this list off the back stack, so going back from CutActivity
                    // does not return here.
                    SelectActivity.this.finish();
                }
            });
            return row;
        }

    }

    /**
     * Queries all columns of external audio; a null cursor or an empty result leaves the list
     * empty.
     */
    public void addSongs() {
        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            //get columns
            int musicPath = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DATA);

            int musicTitle = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);

            //add songs to list, skipping the app's own files
            do {
                String thisPath = musicCursor.getString(musicPath);
                String thisTitle = musicCursor.getString(musicTitle);

                // Example: <root>/com.valviro.musiccutter/x.mp3 is skipped, which keeps the app's
                // own saved files out, while <root>/Music/x.mp3 is added with its title.
                if (!thisPath.contains(this.getPackageName()))
                    arrayList.add(new Songs(thisPath, thisTitle));

            }
            while (musicCursor.moveToNext());
        }
    }

    public void ads(View v) {
        Ad.ShowMiddleSplash(this);
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the preview player when it is playing, so sound does not continue
        // after this screen is gone.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onDestroy();
    }
}
