/*
 * Lists the audio files in a folder on external storage named after the package, and lets the user
 * play, share or delete each one, or set it as the phone ringtone. onCreate builds musicList from
 * GetFiles and hands it to Adaptor, whose getView sets up the play and menu handlers for each row.
 * All rows share one static MediaPlayer. The "last" preference records which row last toggled it,
 * so that after a redraw only that row shows the pause icon. Playback changes and deletions call
 * notifyDataSetChanged, so rows are rebuilt from the current list and player state.
 */
package com.valviro.musiccutter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class MyMusicActivity extends AppCompatActivity {
    Adaptor adaptor;
    /**
     * Backing list for the adapter. The adapter keeps this same reference, so removing an item
     * here and calling notifyDataSetChanged updates the list view.
     */
    ArrayList<MyItem> musicList = new ArrayList<>();
    File musicDir;
    public SharedPreferences sp;
    ListView listView;
    /**
     * Static, so the player outlives a single activity instance. Starting a row releases this
     * player first if it is playing.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Request code sent with the intent that opens the write-settings screen.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 111;
    boolean flag_is_permission_set = false;
    Intent starterintent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music);
        // When the shared "save" preference equals 1, calls Ad.ShowMiddleSplash and shows a long
        // toast before the banner is set up.
        if (MyAppData.preferences.getInt("save", 0) == 1) {
            Ad.ShowMiddleSplash(MyMusicActivity.this);
            Toast.makeText(getApplicationContext(), "ذخیره شد.", Toast.LENGTH_LONG).show();
        }
        Ad.ShowBanner(this, findViewById(R.id.Banner));

        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Clears the translucent status-bar flag, then lets content lay out behind the status bar
        // while keeping stable insets.
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(winParams);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        listView = findViewById(R.id.list);
        sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        TextView title = findViewById(R.id.name);
        title.setTypeface(MyAppData.typeface1);

        // The folder is the external storage root plus the package name, for example
        // <root>/com.valviro.musiccutter; GetFiles creates it if it is absent.
        musicDir = new File(Environment.getExternalStorageDirectory() + "/" + this.getPackageName());
        ArrayList<String> filesinfolder = GetFiles(musicDir + "/");
        // GetFiles returns null for an empty or unlistable folder, so the list simply stays empty.
        // Each file name is passed as both MyItem arguments.
        if (filesinfolder != null) {
            for (int i = 0; i < filesinfolder.size(); i++) {
                musicList.add(new MyItem(filesinfolder.get(i), filesinfolder.get(i)));
            }
        }

        adaptor = new Adaptor(getApplicationContext(), musicList);

        listView.setAdapter(adaptor);
    }

    /**
     * Creates the directory if needed, then returns bare file names without paths, in whatever
     * order listFiles gives. It returns null rather than an empty list when there is nothing to
     * list, so callers must null-check.
     */
    public ArrayList<String> GetFiles(String DirectoryPath) {
        ArrayList<String> Myfiles = new ArrayList<String>();
        File f = new File(DirectoryPath);

        f.mkdirs();
        File[] files = f.listFiles();
        if (files == null || files.length == 0)
            return null;
        else {
            for (int i = 0; i < files.length; i++)
                Myfiles.add(files[i].getName());
        }

        return Myfiles;
    }

    /**
     * getCount uses the size of the MyItem list. getView ignores convertView and inflates every
     * row from scratch, so each redraw re-reads the player state and recaptures row positions.
     */
    public class Adaptor extends ArrayAdapter<String> {
        private final ArrayList<MyItem> names;

        public Adaptor(Context context, ArrayList<MyItem> names) {
            super(context, R.layout.my_music_row);
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Handlers below capture position and musicFile, so rebuilding rows after
            // notifyDataSetChanged keeps them aligned with the current list contents.
            View row = getLayoutInflater().inflate(R.layout.my_music_row, parent, false);
            TextView name = row.findViewById(R.id.track_name);
            final ImageView play = row.findViewById(R.id.play);
            final ImageView more = row.findViewById(R.id.menu);
            name.setText(musicList.get(position).getFileName());
            name.setTypeface(MyAppData.typeface1);
            final File musicFile = new File(musicDir + "/" + names.get(position).getFileName());
            // Written on every row draw, so the stored value ends up as whichever row was rendered
            // last, not a selected row.
            sp.edit().putInt("current_pos", position).apply();
            // The pause icon appears only when a player exists, this row is the one last toggled,
            // and playback is active. For example, with last=2 and a playing player, row 2 shows
            // pause and every other row shows play.
            int last = MyAppData.preferences.getInt("last", 0);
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
                    // The tag, not the icon, picks the action: "play" starts this row's file, and
                    // any other tag stops playback.
                    if (play.getTag().equals("play")) {
                        // Releases a player that is currently playing before replacing it, so two
                        // tracks do not play over each other.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                        // MediaPlayer.create prepares synchronously and returns null when the file
                        // cannot be opened. The early return then leaves the icon and the "last"
                        // preference unchanged.
                        mediaPlayer = MediaPlayer.create(MyMusicActivity.this, Uri.parse(musicFile.getPath()));
                        if (mediaPlayer == null)
                            return;
                        mediaPlayer.start();
                        // When the track ends naturally, releases the player, clears the static
                        // field, resets this row to the play icon and redraws the list.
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
                        // Stopping releases the player only while it is playing; the icon is reset
                        // to play in either case.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                        play.setImageResource(R.drawable.play1);
                        play.setTag("play");
                    }
                    // Records this row as the one whose icon reflects the player, then redraws so
                    // every other row falls back to the play icon.
                    SharedPreferences.Editor editor = MyAppData.preferences.edit();
                    editor.putInt("last", position);
                    editor.apply();
                    notifyDataSetChanged();
                }
            });

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a new focusable popup with set, share and delete actions on each tap
                    // of the menu icon; each action dismisses the popup when done.
                    final PopupWindow popupWindow = new PopupWindow(MyAppData.context);
                    LayoutInflater li = (LayoutInflater) MyAppData.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = li.inflate(R.layout.popup2, null);
                    TextView set = view.findViewById(R.id.set);
                    TextView share = view.findViewById(R.id.share);
                    TextView delete = view.findViewById(R.id.delete);

                    set.setTypeface(MyAppData.typeface1);
                    share.setTypeface(MyAppData.typeface1);
                    delete.setTypeface(MyAppData.typeface1);

                    set.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            starterintent = getIntent();
                            // On API 22 and lower the file is registered with MediaStore and set
                            // as ringtone directly. Newer versions first need the write-settings
                            // grant.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {

                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, musicFile.getAbsolutePath());
                                values.put(MediaStore.MediaColumns.TITLE, names.get(position).getFileName());
                                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                // Size is a fixed constant here, not the file's actual length.
                                values.put(MediaStore.MediaColumns.SIZE, 215454);
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);


                                // Deleting any MediaStore row whose DATA equals this path before
                                // inserting keeps a single entry per file when set is tapped
                                // repeatedly.
                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(musicFile.getAbsolutePath());
                                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                        new String[]{musicFile.getAbsolutePath()});

                                //Insert it into the database
                                final Uri newUri = getContentResolver().insert(uri, values);
                                // Points the system default ringtone at the newly inserted content
                                // URI.
                                RingtoneManager.setActualDefaultRingtoneUri(MyMusicActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
                                Toast.makeText(MyMusicActivity.this, R.string.default_ringtone_success_message,
                                        Toast.LENGTH_SHORT).show();

                            } else {

                                // Without the grant, opens the system screen where the user can
                                // allow this app to modify settings; nothing is written on this
                                // tap.
                                if (!Settings.System.canWrite(MyMusicActivity.this)) {

                                    flag_is_permission_set = false;

                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);


                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivityForResult(intent,
                                            CODE_WRITE_SETTINGS_PERMISSION);
                                } else {

                                    // Same delete, insert and set-ringtone sequence as the
                                    // older-API branch, run once writing settings is allowed.
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, musicFile.getAbsolutePath());
                                    values.put(MediaStore.MediaColumns.TITLE, names.get(position).getFileName());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                    values.put(MediaStore.MediaColumns.SIZE, 215454);
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);


                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(musicFile.getAbsolutePath());
                                    getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{musicFile.getAbsolutePath()});

                                    //Insert it into the database
                                    final Uri newUri = getContentResolver().insert(uri, values);
                                    RingtoneManager.setActualDefaultRingtoneUri(MyMusicActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
                                    Toast.makeText(MyMusicActivity.this, R.string.default_ringtone_success_message,
                                            Toast.LENGTH_SHORT).show();

                                }
                            }


                            popupWindow.dismiss();
                        }
                    });

                    share.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Shares the file first, then calls the ad helper, then closes the
                            // popup.
                            shareFile(musicFile);
                            Ad.ShowMiddleSplash(MyMusicActivity.this);
                            popupWindow.dismiss();
                        }
                    });

                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the entry at the captured position and deletes the file. The
                            // list entry is removed whether or not File.delete succeeds.
                            musicList.remove(position);
                            musicFile.delete();
                            notifyDataSetChanged();
                            popupWindow.dismiss();
                        }
                    });

                    popupWindow.setFocusable(true);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setContentView(view);
                    // Offsets the popup by the menu icon's height. For a 48px icon, pad is -48, so
                    // the popup moves 48px left and 24px up from the drop-down anchor.
                    int pad = -more.getHeight();
                    popupWindow.showAsDropDown(more, pad, pad / 2);
                }
            });

            return row;
        }

    }

    public void shareFile(File file) {
        // Reset the VM policy so a file:// URI can be shared
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // The VM policy applies to the whole process, so replacing it with an empty one drops all
        // VM checks from now on, not just for this share.
        StrictMode.setVmPolicy(builder.build());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_TEXT, "اپلیکیشن " + MyAppData.context.getString(R.string.app_name) + " \nدریافت از:\nhttps://play.google.com/store/apps/details?id=" + MyAppData.context.getPackageName());
        Intent new_intent = Intent.createChooser(intent, "Share via");
        startActivity(new_intent);
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the shared player when it is playing, so audio does not continue
        // after this screen is destroyed.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onDestroy();
    }

    public void ads(View v) {
        Ad.ShowMiddleSplash(this);
    }

    /**
     * Takes a View so it can serve as a click handler, and runs the normal back behaviour.
     */
    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
