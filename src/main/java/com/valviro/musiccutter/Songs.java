package com.valviro.musiccutter;

public class Songs {

    private String mSongID;
    private String mSongTitle;

    public Songs(String songID, String songTitle) {
        mSongID = songID;
        mSongTitle = songTitle;
    }


    public String getSongID() {
        return mSongID;
    }

    public String getSongTitle() {
        return mSongTitle;
    }
}
