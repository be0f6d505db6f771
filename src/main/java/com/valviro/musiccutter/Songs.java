/*
 * Immutable pair of an audio file path and its title, built from MediaStore rows and read by the
 * selection list.
 */
package com.valviro.musiccutter;

public class Songs {

    private String mSongPath;
    private String mSongTitle;

    public Songs(String songPath, String songTitle) {
        mSongPath = songPath;
        mSongTitle = songTitle;
    }


    public String getSongPath() {
        return mSongPath;
    }

    public String getSongTitle() {
        return mSongTitle;
    }
}
