/*
 * Event holding one URL string, returned unchanged by getUrl; it has no toString of its own.
 */
package com.talderex.daily.common.event;

public class ImageLoadedEvent implements IEvent {
    private String mUrl;

    public ImageLoadedEvent(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

}
