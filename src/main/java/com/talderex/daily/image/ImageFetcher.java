/*
 * Downloads an image URL into the disk cache, or reports an already cached file, and records the
 * outcome on the given ImageRequestInfo. The body is streamed to a temp file and renamed to the
 * final name only after a successful response, so a partial download never sits under the cached
 * name. fetchNoThrow wraps fetch, storing any exception on the request and returning null.
 */
package com.talderex.daily.image;

import android.content.Context;

import com.mcxiaoke.next.http.NextClient;
import com.mcxiaoke.next.http.NextResponse;
import com.mcxiaoke.next.utils.IOUtils;
import com.mcxiaoke.next.utils.LogUtils;

import java.io.File;
import java.io.IOException;

public class ImageFetcher {
	private static final boolean DEBUG = false;
	private static final String TAG = ImageFetcher.class.getSimpleName();

    /**
     * On failure this returns null, not info, so callers must keep their own reference to read
     * info.exception.
     */
    public static ImageRequestInfo fetchNoThrow(Context context, ImageRequestInfo info) {
        ImageRequestInfo result = null;
        try {
            result = fetch(context, info);
        } catch (Exception e) {
            info.exception = e;
        }
        return result;
    }
    
	public static ImageRequestInfo fetch(Context context, ImageRequestInfo info) throws IOException {
        boolean success = false;
        boolean cache = false;
        final String url = info.url;
        LogUtils.v(TAG, "fetch() start, url=" + url);
        final File file = ImageConfig.getFile(context, url);
        final File tmp = ImageConfig.getTempFile(context, url);
        // Any existing file counts as a cache hit; its age is not checked.
        if (file.exists()) {
            success = true;
            cache = true;
        } else {
            try {
                NextResponse response = NextClient.get(url);
                if (response.successful()) {
                    IOUtils.writeStream(tmp, response.stream());
                    // If renameTo fails, success stays false and the finally block removes the
                    // temp file.
                    success = tmp.renameTo(file);
                }
            } finally {
                // Runs on every download path, including when an exception propagates; after a
                // successful rename the temp file no longer exists.
                tmp.delete();
            }
        }
		LogUtils.v(TAG, "fetch() success=" + success + " cache=" + cache + " url=" + url);
		info.success = success;
		// On failure path and cache keep whatever values they had before.
		if (success) {
			info.path = file.getPath();
			info.cache = cache;
		}
		LogUtils.v(TAG, "fetch() end, url=" + url);
		return info;
	}

}
