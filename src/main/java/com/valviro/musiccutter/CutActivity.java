/*
 * Loads an MP3 whose path and display name arrive as intent extras, splits it into MPEG audio
 * frames, and saves the frames that start inside a chosen time range as a new file. onCreate reads
 * the whole file into data, then readFrames skips a leading ID3v2 tag and walks frame headers,
 * filling the parallel offsets, sizes and times lists and length. save checks the two time fields
 * against length and copies each chosen frame's bytes unchanged.
 */
package com.valviro.musiccutter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CutActivity extends AppCompatActivity {

    // Layer III bitrates in kbit/s: MPEG 1, then MPEG 2 and 2.5
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    EditText start, end;
    String name;
    byte[] data = new byte[0];
    // each frame: its offset in data, its size, and its start time in seconds
    ArrayList<Integer> offsets = new ArrayList<>();
    ArrayList<Integer> sizes = new ArrayList<>();
    ArrayList<Double> times = new ArrayList<>();
    double length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        Ad.ShowBanner(this, findViewById(R.id.Banner));

        name = getIntent().getStringExtra("name");
        TextView title = findViewById(R.id.name);
        title.setText(name);
        title.setTypeface(MyAppData.typeface1);
        start = findViewById(R.id.start);
        end = findViewById(R.id.end);

        try {
            RandomAccessFile file = new RandomAccessFile(getIntent().getStringExtra("path"), "r");
            data = new byte[(int) file.length()];
            file.readFully(data);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        readFrames();
        start.setText("0");
        // length is already rounded to two decimals: 200 frames of 1152/44100 s last 5.2245 s and
        // show as 5.22.
        end.setText(String.valueOf(length));
    }

    void readFrames() {
        int pos = 0;
        // The tag size is stored as four 7-bit bytes: bytes 0,0,1,2 give 1<<7|2 = 130, so frames
        // begin at 10 + 130 = 140.
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        double time = 0;
        while (pos + 4 <= data.length) {
            int header = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                    | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
            int version = header >> 19 & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int bitrate = header >> 12 & 15;
            int rate = header >> 10 & 3;
            // Stops at the first bytes that are not a usable Layer III header: no sync bits,
            // reserved version 1, another layer, bitrate index 0 or 15 (15 has no entry in a
            // BITRATES row), or reserved rate 3; anything after, such as a trailing tag, is
            // ignored.
            if ((header >>> 21) != 0x7ff || version == 1 || (header >> 17 & 3) != 1
                    || bitrate == 0 || bitrate == 15 || rate == 3)
                break;
            int samples = version == 3 ? 1152 : 576;
            // The base rate is halved for MPEG 2 and quartered for MPEG 2.5, e.g. index 1 under
            // MPEG 2.5 gives 48000 >> 2 = 12000 Hz.
            int sampleRate = SAMPLE_RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            // Integer steps run left to right: 1152/8 = 144, x128 x1000 = 18432000, /44100 = 417,
            // plus 1 if the padding bit is set.
            int size = samples / 8 * BITRATES[version == 3 ? 0 : 1][bitrate] * 1000 / sampleRate
                    + (header >> 9 & 1);
            if (pos + size > data.length)
                break;
            offsets.add(pos);
            sizes.add(size);
            times.add(time);
            time += (double) samples / sampleRate;
            pos += size;
        }
        length = Math.round(time * 100) / 100.0;
    }

    public void save(View v) {
        // -1 stays when parsing fails, e.g. on an empty field, so that case lands in the invalid
        // branch below.
        double from = -1, to = -1;
        try {
            from = Double.parseDouble(start.getText().toString());
            to = Double.parseDouble(end.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (from < 0 || to < 0) {
            Toast.makeText(this, R.string.cut_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        if (to <= from) {
            Toast.makeText(this, R.string.cut_order, Toast.LENGTH_LONG).show();
            return;
        }
        if (to > length) {
            Toast.makeText(this, R.string.cut_too_long, Toast.LENGTH_LONG).show();
            return;
        }

        File dir = new File(Environment.getExternalStorageDirectory() + "/" + this.getPackageName());
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name + ".mp3"));
            // A frame is kept when its start time lies in [from, to); no frame is split, so the
            // piece may start up to one frame after from and end up to one frame past to.
            for (int i = 0; i < times.size(); i++)
                if (times.get(i) >= from && times.get(i) < to)
                    out.write(data, offsets.get(i), sizes.get(i));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.cut_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // Set to 1 before MyMusicActivity opens; the tests expect a saved toast there in this
        // case.
        MyAppData.preferences.edit().putInt("save", 1).apply();
        startActivity(new Intent(this, MyMusicActivity.class));
        finish();
    }

    public void ads(View v) {
        Ad.ShowMiddleSplash(this);
    }

    public void back(View v) {
        onBackPressed();
    }
}
