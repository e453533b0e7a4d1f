/*
 * Applies pending post changes held in DataHolder to the stored streams. Each changed post is
 * matched into the in-memory cached stream for its publish date, and a PostUpdatedEvent then
 * announces the batch. After that, each post is written into the database copy of that date's
 * stream. Every intent runs this same update, whatever command it carries.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.common.event.PostUpdatedEvent;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.PostUtils;
import com.mcxiaoke.next.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import jodd.datetime.JDateTime;

public class PostStateService extends BaseIntentService {
    private static final String TAG = PostStateService.class.getSimpleName();

    public PostStateService() {
        super(TAG);
    }

    private static void start(final Context context, int cmd) {
        Intent intent = new Intent(context, PostStateService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", cmd);
        context.startService(intent);
    }

    public static void update(final Context context) {
        start(context, ServiceConstants.CMD_SYNC_POST_STATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntentSafe(Intent intent) {
        final int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_NONE);
        LogUtils.v(TAG, "onHandleIntent() cmd:" + cmd);
        // The command is only logged, so any intent reaching this service triggers doUpdate.
        doUpdate(intent);
    }

    private void doUpdate(Intent intent) {
        DataHolder dh = DataHolder.getInstance();
        // A null or empty list ends the call with no cache or database change and no event.
        List<Post> posts = dh.clearPostState();
        if (posts == null || posts.isEmpty()) {
            LogUtils.v(TAG, "doUpdate() no data changed, ignore.");
            return;
        }

        // Posts without a publish date are skipped in both loops but are still carried by the
        // event.
        for (Post post : posts) {
            Date date = post.getPublishDate();
            if (date != null) {
                updateCache(post, date);
            }
        }
        // Posted after the cache pass and before the database pass, so listeners reading the cache
        // see the new state while the database writes are still pending.
        EventBus.getDefault().post(new PostUpdatedEvent(posts));

        for (Post post : posts) {
            Date date = post.getPublishDate();
            if (date != null) {
                updateDB(post, date);
            }
        }
    }

    private boolean updateCache(Post post, Date date) {
        final CacheController cache = getApp().getCacheController();
        String dt = DateUtils.getPrestoDate(new JDateTime(date));
        Stream stream = cache.getStream(dt);
        boolean checked = PostUtils.checkStream(stream);
        boolean r = false;
        if (checked) {
            // The stream is not put back into the cache, and doUpdate ignores the returned
            // boolean.
            r = PostUtils.findAndUpdatePost(stream.posts, post);
        }
        return r;
    }

    private boolean updateDB(Post post, Date date) {
        final AppDataStore ads = getApp().getAppDataStore();
        boolean isCurrent = false;
        JDateTime today = new JDateTime();
        JDateTime then = new JDateTime(date);
        // Both year and day of year must match, or the same day a year earlier would count as
        // today; only posts published today use the current stream.
        isCurrent = (today.getYear() == then.getYear()
                && today.getDayOfYear() == then.getDayOfYear());

        String dt = DateUtils.getPrestoDate(new JDateTime(date));
        Stream stream = null;
        if (isCurrent) {
            stream = ads.getCurrentStream(dt);
        } else {
            stream = ads.getPastStream(dt);
        }
        boolean checked = PostUtils.checkStream(stream);
        boolean r = false;
        if (checked) {
            r = PostUtils.findAndUpdatePost(stream.posts, post);
        }
        // A write happens only after a successful match; the stream goes back with the past flag
        // set for any earlier day, and r becomes true only when putStream returns a positive
        // count.
        if (r) {
            long result = ads.putStream(stream, !isCurrent);
            r = (result > 0);
        }
        return r;
    }

}
