package com.valviro.musiccutter;

public class MyItem {

    String name, image;

    public MyItem(String name_, String image_) {
        this.image = image_;
        this.name = name_;
    }

    public String getImage() {
        return image;
    }
}
