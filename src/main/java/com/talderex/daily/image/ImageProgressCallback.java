/*
 * Reports the progress of an image request as a current and a total value.
 */
package com.talderex.daily.image;

public interface ImageProgressCallback {

    void onImageProgress(ImageRequestInfo info, long current, long total);
}
