package com.sollaBex.InstaStory;

import android.graphics.Bitmap;

/**
 * One row of ApsAdapter: a user's name and username, the URL of their image and the URL of
 * their page.
 */
public class DataObject {
    private String mName, mUsername, mImage, mURL;
    private Bitmap mBitmap;

    public DataObject(String mName, String mUsername, String mImage, String mURL) {
        this.mName = mName;
        this.mUsername = mUsername;
        this.mImage = mImage;
        this.mURL = mURL;
    }

    public String getmName() {
        return mName;
    }

    public String getmUsername() {
        return mUsername;
    }

    public String getmImage() {
        return mImage;
    }

    public String getmURL() {
        return mURL;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }
}
