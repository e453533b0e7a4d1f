/*
 * Carries one image request: the URL and tag going in, and the resulting path, success and cache
 * flags, progress counters and any exception coming out. Fetch code fills the public fields;
 * onCallback and onProgress then hand the object to the two listeners, and each does nothing when
 * its listener is null.
 */
package com.talderex.daily.image;

import com.mcxiaoke.next.utils.LogUtils;

public class ImageRequestInfo {
    public static final String TAG = ImageRequestInfo.class.getSimpleName();
    public final String tag;
    public final String url;
    public String path;
    public boolean success;
    public boolean cache;
	/**
	 * current and total are only changed by setProgress, and onProgress reports them, so set
	 * progress before calling onProgress.
	 */
	public long current;
	public long total;
    public Exception exception;

    // 回调接口，成功或失败都会被调用
    private ImageCallback callback;
    // 进度回调接口，注意回调时机
    private ImageProgressCallback progressCallback;
	
    public ImageRequestInfo(String url) {
    	// Leaves tag and callback null; the callback has no setter, so onCallback never notifies
    	// anyone for such a request.
    	this(null, url, null);
    }

    public ImageRequestInfo(String tag, String url, ImageCallback callback) {
        this.tag = tag;
    	this.url = url;
    	this.callback = callback;
		// Logged during construction, so path prints as null and cache as false.
		LogUtils.v(TAG, toString());
    }
    
	public void setProgress(long current, long total) {
		this.current = current;
		this.total = total;
	}
	
	public void setProgressCallback(ImageProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }
	
	public void onCallback() {
	    if (callback != null) {
	        callback.onImageResult(this);
	    }
	}
	
	public void onProgress() {
	    if (progressCallback != null) {
	        progressCallback.onImageProgress(this, current, total);
	    }
	}

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImageRequestInfo{");
        sb.append("tag='").append(tag).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", cache=").append(cache);
        sb.append(", callback=").append(callback);
        sb.append('}');
        return sb.toString();
    }
}
