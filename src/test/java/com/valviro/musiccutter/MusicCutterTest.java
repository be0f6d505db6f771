/*
 * Robolectric tests that drive the app through its screens as a user would: launching from the
 * package's launcher intent, clicking title-bar children by index, picking a song, cutting it, and
 * using the saved-piece menu. A test content provider registered under the media authority
 * supplies the phone's song list and records the ringtone insert. setUp writes a song made of an
 * ID3v2 tag plus 200 MPEG 1 frames and registers it with the shadow media player; helpers chain
 * each screen to the next by replaying the intent the previous one started, so extras pass along
 * as in the app.
 */
package com.valviro.musiccutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicCutterTest {

    // The phone's media provider, the host's part: it holds the songs and takes the ringtone's row.
    public static class Media extends ContentProvider {
        /**
         * The same cursor answers every query, whatever the uri, selection or sort order.
         */
        MatrixCursor songs = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
        ContentValues inserted;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return songs; }
        public String getType(Uri uri) { return "audio/mp3"; }
        /**
         * Keeps the last inserted values for the ringtone test and answers with id 7, which that
         * test expects at the end of the ringtone setting.
         */
        public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // MPEG 1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes and 1152 samples a frame
    static final int MPEG1 = 0xFFFB9000, MPEG1_SIZE = 417;
    static final String SONG = "Song";

    Media media;
    File folder, song;
    byte[] frames;

    @Before
    public void setUp() throws IOException {
        // The authority "media" is the one MediaStore's uris use, so the app's queries and inserts
        // reach this provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        folder = new File(Environment.getExternalStorageDirectory(), "com.valviro.musiccutter");
        song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        frames = frames(MPEG1, MPEG1_SIZE, 200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 1, 2}); // a tag of 130 bytes
        out.write(new byte[130]);
        // Frames start 140 bytes into the file, so offsets inside CutActivity differ from offsets
        // in frames, but the saved bytes still match slices of frames.
        out.write(frames);
        write(song, out.toByteArray());
        media.songs.addRow(new Object[]{song.getPath(), SONG});
        // This row lies inside the app's output folder; the select test expects only one listed
        // row, so rows from that folder are expected to be left out.
        media.songs.addRow(new Object[]{folder + "/old.mp3", "Old piece"});
        play(song);
    }

    /**
     * Builds count frames of the given size, each filled with its own index byte and then topped
     * with the header, so any slice of the result shows which frames it holds.
     */
    static byte[] frames(int header, int size, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[size];
            Arrays.fill(frame, (byte) i);
            frame[0] = (byte) (header >>> 24);
            frame[1] = (byte) (header >> 16);
            frame[2] = (byte) (header >> 8);
            frame[3] = (byte) header;
            out.write(frame, 0, size);
        }
        return out.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    static DataSource source(File file) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(file.getPath()));
    }

    /**
     * Gives the shadow player a 5000 ms duration and no preparation delay for this path, so the
     * app can prepare and play it.
     */
    static void play(File file) {
        ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Runs the main looper's pending tasks so posted work, such as toasts and list updates, is
     * done before the asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts whatever the manifest declares as the package's launcher; the first test checks that
     * it is MainActivity.
     */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valviro.musiccutter");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Takes the intent the from activity last started, checks its target class, and builds that
     * activity with it, so the extras arrive exactly as the app set them.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // the title bar: back, name, ads; the launcher: name, select, my music
    static void click(Activity activity, int child) {
        ((ViewGroup) activity.findViewById(R.id.name).getParent()).getChildAt(child).performClick();
        idle();
    }

    /**
     * Idles first so pending list work is done before a row is read by position.
     */
    static View row(Activity activity, int position) {
        idle();
        return ((ListView) activity.findViewById(R.id.list)).getChildAt(position);
    }

    static SelectActivity select() {
        MainActivity main = launch();
        click(main, 1);
        return next(main, SelectActivity.class);
    }

    static CutActivity openSong(SelectActivity list) {
        row(list, 0).performClick();
        return next(list, CutActivity.class);
    }

    /**
     * Writes a saved piece into the output folder and makes it playable before the launcher's
     * third child opens the saved pieces.
     */
    MyMusicActivity myMusic() throws IOException {
        write(new File(folder, "piece.mp3"), frames);
        play(new File(folder, "piece.mp3"));
        MainActivity main = launch();
        click(main, 2);
        return next(main, MyMusicActivity.class);
    }

    static void menu(MyMusicActivity activity, int item) {
        row(activity, 0).findViewById(R.id.menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        idle();
    }

    /**
     * Opens CutActivity directly with SONG as its name, skipping the launcher and the picker.
     */
    CutActivity cut(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutActivity.class)
                .putExtra("name", SONG).putExtra("path", file.getPath());
        return Robolectric.buildActivity(CutActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills both time fields, then clicks the fourth child of the end field's parent, whose click
     * must reach CutActivity.save.
     */
    static void save(CutActivity activity, String start, String end) {
        ((EditText) activity.findViewById(R.id.start)).setText(start);
        ((EditText) activity.findViewById(R.id.end)).setText(end);
        ((ViewGroup) activity.findViewById(R.id.end).getParent()).getChildAt(3).performClick();
        idle();
    }

    @Test
    public void startOpensTheLauncherWithTheAppCreated() {
        assertTrue(launch() instanceof MainActivity);
        assertNotNull(MyAppData.typeface1);
        assertNotNull(MyAppData.typeface2);
        assertNotNull(MyAppData.preferences);
        // The first Ad line must be the init call with the package name, so it runs before the
        // launcher's banner call, which logs too.
        assertEquals("InitializeAds com.valviro.musiccutter", ShadowLog.getLogsForTag("Ad").get(0).msg);
    }

    @Test
    public void selectListsThePhonesSongsAndPlayTogglesPreview() {
        SelectActivity activity = select();
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getCount());
        assertEquals(SONG, ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText());
        row(activity, 0).findViewById(R.id.play).performClick();
        assertEquals("pause", row(activity, 0).findViewById(R.id.play).getTag());
        row(activity, 0).findViewById(R.id.play).performClick();
        assertEquals("play", row(activity, 0).findViewById(R.id.play).getTag());
        // With prepare set to throw, a third click must leave the button showing play.
        ShadowMediaPlayer.addException(source(song), new IOException("cannot prepare"));
        row(activity, 0).findViewById(R.id.play).performClick();
        assertEquals("play", row(activity, 0).findViewById(R.id.play).getTag());
    }

    @Test
    public void tappingASongOpensCutWithItsNameAndPath() {
        SelectActivity list = select();
        Intent intent = openSong(list).getIntent();
        assertEquals(SONG, intent.getStringExtra("name"));
        assertEquals(song.getPath(), intent.getStringExtra("path"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void cutSavesTheFramesInRangeAndOpensMyMusic() throws IOException {
        CutActivity activity = openSong(select());
        // 200 frames of 1152/44100 s last 5.2245 s, which rounds to 5.22.
        assertEquals("5.22", text(activity, R.id.end));
        save(activity, "1", "3");
        // frames 39 to 114 start within [1, 3) s, at 1152 / 44100 s a frame
        assertArrayEquals(Arrays.copyOfRange(frames, 39 * MPEG1_SIZE, 115 * MPEG1_SIZE),
                Files.readAllBytes(new File(folder, SONG + ".mp3").toPath()));
        assertEquals(1, MyAppData.preferences.getInt("save", 0));
        MyMusicActivity myMusic = next(activity, MyMusicActivity.class);
        // The toast appears once MyMusicActivity has been built with the save flag at 1.
        assertEquals("ذخیره شد.", ShadowToast.getTextOfLatestToast());
        assertEquals(SONG + ".mp3", ((TextView) row(myMusic, 0).findViewById(R.id.track_name)).getText());
    }

    @Test
    public void cutRefusesBadTimesAndWritesNothing() {
        CutActivity activity = cut(song);
        // Each case trips one check in CutActivity.save: an empty start fails to parse and stays
        // -1, 3 to 1 puts the end before the start, and 5.3 exceeds the 5.22 s length.
        String[][] cases = {{"", "3", "cut_invalid"}, {"3", "1", "cut_order"}, {"1", "5.3", "cut_too_long"}};
        for (String[] c : cases) {
            save(activity, c[0], c[1]);
            int message = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused cases may leave an output file behind.
        assertFalse(new File(folder, SONG + ".mp3").exists());
        // A directory at the output path makes opening the stream fail with an IOException, which
        // must give the failure toast and keep the screen open.
        new File(folder, SONG + ".mp3").mkdirs(); // the piece's file cannot be created
        save(activity, "1", "3");
        assertEquals(activity.getString(R.string.cut_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cutReadsMpeg25PaddedFramesUntilATrailingTag() throws IOException {
        // MPEG 2.5 layer III, 64 kbit/s, 12 kHz, padded: 385 bytes and 576 samples a frame; no ID3v2 tag
        File file = new File(song.getParent(), "low.mp3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frames(0xFFE38600, 385, 50));
        out.write("TAG".getBytes());
        out.write(new byte[125]);
        write(file, out.toByteArray());
        // Each frame size is 576/8 = 72, x64 x1000 = 4608000, /12000 = 384, plus 1 for padding; 50
        // frames of 576/12000 = 0.048 s give 2.4 s, and the ASCII TAG bytes fail the sync check,
        // so reading stops there.
        assertEquals("2.4", text(cut(file), R.id.end));
    }

    @Test
    public void myMusicListsThePiecesAndPlayToggles() throws IOException {
        MyAppData.preferences.edit().putInt("save", 1).apply(); // left by an earlier cut: the launcher clears it
        MyMusicActivity activity = myMusic();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getCount());
        assertEquals("piece.mp3", ((TextView) row(activity, 0).findViewById(R.id.track_name)).getText());
        row(activity, 0).findViewById(R.id.play).performClick();
        assertEquals("pause", row(activity, 0).findViewById(R.id.play).getTag());
        row(activity, 0).findViewById(R.id.play).performClick();
        assertEquals("play", row(activity, 0).findViewById(R.id.play).getTag());
        ShadowMediaPlayer.addException(source(new File(folder, "piece.mp3")), new IOException("cannot prepare"));
        row(activity, 0).findViewById(R.id.play).performClick();
        assertEquals("play", row(activity, 0).findViewById(R.id.play).getTag());
    }

    /**
     * Sets the write-settings app-op for this app's uid and package, which the set action must
     * have before it may change the ringtone.
     */
    static void writeSettings(Activity activity, int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setMakesThePieceTheRingtoneOnlyWhenAllowed() throws IOException {
        MyMusicActivity activity = myMusic();
        writeSettings(activity, AppOpsManager.MODE_ERRORED);
        menu(activity, R.id.set);
        // Without that permission, the app must send the user to the write-settings screen and
        // insert nothing.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(media.inserted);

        writeSettings(activity, AppOpsManager.MODE_ALLOWED);
        menu(activity, R.id.set);
        // With it, the piece's absolute path must be inserted as a ringtone row.
        assertEquals(new File(folder, "piece.mp3").getAbsolutePath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The ringtone setting must point at the row uri, whose id 7 comes from Media.insert.
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE).endsWith("/7"));
        assertEquals(activity.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePieceThroughAChooser() throws IOException {
        MyMusicActivity activity = myMusic();
        menu(activity, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(new File(folder, "piece.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws IOException {
        MyMusicActivity activity = myMusic();
        menu(activity, R.id.delete);
        assertFalse(new File(folder, "piece.mp3").exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getCount());
    }

    @Test
    public void backAndAdsWorkOnEveryScreen() throws IOException {
        Activity[] screens = {select(), cut(song), myMusic()};
        for (Activity screen : screens) {
            // The log is cleared first, so the line read is the one from this screen's ads click,
            // not its banner.
            ShadowLog.clear();
            click(screen, 2);
            assertEquals("ShowMiddleSplash " + screen.getLocalClassName(), ShadowLog.getLogsForTag("Ad").get(0).msg);
            click(screen, 0);
            // Back must finish the screen; only finishing is checked, not which screen shows next.
            assertTrue(screen.isFinishing());
        }
    }
}
