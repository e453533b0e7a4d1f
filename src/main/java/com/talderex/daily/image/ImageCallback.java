package com.talderex.daily.image;

/**
 * Called on the UI thread when an image request finishes.
 */
public interface ImageCallback {

    void onImageResult(ImageRequestInfo info);
}
