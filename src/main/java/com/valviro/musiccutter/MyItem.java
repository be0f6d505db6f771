/*
 * Pairs a display name with a file name; only the file name has a getter.
 */
package com.valviro.musiccutter;

public class MyItem {

    String name, fileName;

    public MyItem(String name, String fileName) {
        this.fileName = fileName;
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }
}
