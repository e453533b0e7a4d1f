/*
 * Runs the app's network, cache and file work as background tasks on the default TaskQueue, so
 * callers get a task id back at once and their result later through a TaskCallback. Each public
 * do* method packs its arguments into a Callable that calls the data controller, the in-memory
 * cache controller or the app data store, then sends it through the shared add overload. That
 * overload wraps the caller's callback, so every IOException failure from those tasks is also
 * reported to StatUtils and Crashlytics. Tasks are tagged with a caller object, which cancelAll
 * later uses to drop every task queued for that caller.
 */
package com.talderex.daily.controller;

import android.os.Bundle;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.api.model.Comment;
import com.talderex.daily.api.model.CommentList;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.model.IApplication;
import com.talderex.daily.util.DataUtils;
import com.talderex.daily.util.ImageUtils;
import com.talderex.daily.util.MiscUtils;
import com.talderex.daily.util.StatUtils;
import com.talderex.model.Session;
import com.talderex.model.User;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.task.TaskQueue;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.AssertUtils;
import com.mcxiaoke.next.utils.IOUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import jodd.datetime.JDateTime;

public class TaskController implements IApplication {
    public static final String TAG = TaskController.class.getSimpleName();
    /**
     * Passed to the default queue's setDebug in the constructor.
     */
    public static final boolean DEBUG = false;

    private MainApp mApp;

    public TaskController(MainApp app) {
        mApp = app;
        // Sets the debug flag on the default queue, which every TaskController instance and any
        // other user of TaskQueue.getDefault() share.
        TaskQueue.getDefault().setDebug(DEBUG);
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    /**
     * Each call looks up TaskQueue.getDefault() again, so all tasks from this class land on the
     * same queue that cancelAll later searches.
     */
    private TaskQueue getPool() {
        return TaskQueue.getDefault();
    }

    /**
     * Runs AssertUtils.noNullElements on the calling thread before any Callable is built, so a
     * rejected argument never reaches the queue; methods that skip this call accept a null caller
     * or null data.
     */
    private void checkArguments(Object... args) {
        AssertUtils.noNullElements(args);
    }

    /**
     * Wraps the Runnable in a Callable that always returns true once run() returns, and hands it
     * straight to the queue with no callback, so this path skips the IOException reporting that
     * the three-argument add adds.
     */
    public <Caller> String add(final Runnable runnable, final Caller caller) {
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runnable.run();
                return true;
            }
        };
        return getPool().add(callable, caller);
    }

    /**
     * Uses the application object as the caller tag, so these tasks can only be cancelled through
     * cancelAll(getApp()).
     */
    public <Result> String add(final Callable<Result> callable) {
        return add(callable, null, getApp());
    }

    public <Result, Caller> String add(final Callable<Result> callable,
                                       final Caller caller) {
        return add(callable, null, caller);
    }

    /**
     * Every do* method that takes a callback ends here; callback may be null, in which case only
     * the IOException reporting below still runs.
     */
    public <Result, Caller> String add(final Callable<Result> callable,
                                       final TaskCallback<Result> callback,
                                       final Caller caller) {

        // The wrapper forwards success as is and on failure calls the caller's callback before the
        // reporting steps, so a throw from the caller's onTaskFailure would stop the IOException
        // report.
        TaskCallback<Result> tc = new SimpleTaskCallback<Result>() {

            @Override
            public void onTaskSuccess(Result result, Bundle extras) {
                if (callback != null) {
                    callback.onTaskSuccess(result, extras);
                }
            }

            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                if (callback != null) {
                    callback.onTaskFailure(e, extras);
                }
                // instanceof matches subclasses too, so any IOException subtype from a task is
                // counted under its own simple class name.
                if (e instanceof IOException) {
                    StatUtils.onIOExceptionEvent(TaskController.this.getApp(), e.getClass().getSimpleName());
                    Crashlytics.logException(e);
                }
            }
        };

        return getPool().add(callable, tc, caller);
    }

    /**
     * 取消Task
     *
     * @param caller
     * @param <Caller>
     * @return the number of cancelled task
     */
    public <Caller> int cancelAll(final Caller caller) {
        return getPool().cancelAll(caller);
    }

    /**
     * Sends the feedback text and yields true; any failure from postFeedback reaches the
     * callback's onTaskFailure instead.
     */
    public String doPostFeedBack(final String feedbackContent,
                                 final TaskCallback<Boolean> callback,
                                 final Object caller) {

        checkArguments(feedbackContent, caller);
        Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                getApp().getDataController().postFeedback(feedbackContent);
                return true;
            }
        };
        return add(callable, callback, caller);
    }

    public String doLogin(final String userName,
                          final String password,
                          final TaskCallback<AccountInfo> callback,
                          final Object caller) {

        // The password is checked only for null here; an empty string still goes on to dc.login.
        checkArguments(userName, password, caller);

        Callable<AccountInfo> callable = new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() throws Exception {
                final long start = System.currentTimeMillis();
                final DataController dc = getApp().getDataController();
                // setSession runs before getUser and mergeDeviceData, so both of those calls run
                // with the new session already set on the data controller.
                final Session session = dc.login(userName, password);
                dc.setSession(session);
                final User user = dc.getUser(String.valueOf(session.userId));
                // 合并设备匿名数据到当前用户帐号
                dc.mergeDeviceData();
                // 清除帐号相关数据
                DataUtils.cleanData(getApp());

                // Pads the task to last at least 1500 ms: if login, user fetch, merge and cleanup
                // took 400 ms, delta is 1100 and the thread sleeps 1100 ms; if they took 2000 ms,
                // delta is -500 and there is no sleep.
                final long elapsed = System.currentTimeMillis() - start;
                final long delta = 1500L - elapsed;
                if (delta > 0) {
                    SystemClock.sleep(delta);
                }
                // The AccountInfo pairs the session from dc.login with the user that getUser
                // returned for session.userId.
                return new AccountInfo(session, user);
            }
        };
        return add(callable, callback, caller);
    }

    public String doLoginWithCode(final String code,
                                  final TaskCallback<AccountInfo> callback,
                                  final Object caller) {

        // Unlike doLogin, this path does not call setSession, mergeDeviceData or cleanData, and
        // has no minimum duration; it only fetches the session and the user.
        checkArguments(code, caller);

        Callable<AccountInfo> callable = new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() throws Exception {
                final DataController dc = getApp().getDataController();
                // Passes two fixed string literals and the code to loginWithCode, in that argument
                // order.
                final Session session = dc.loginWithCode(
                        "YOUR_CLIENT_ID",
                        "YOUR_CLIENT_SECRET",
                        code);

                final User user = dc.getUser(String.valueOf(session.userId));
                return new AccountInfo(session, user);
            }
        };
        return add(callable, callback, caller);
    }

    /**
     * Passes a null sinceId, which the three-argument overload allows because only caller is
     * checked there.
     */
    public String doGetCurrent(final TaskCallback<Stream> callback, final Object caller) {
        return doGetCurrent(null, callback, caller);
    }

    /**
     * sinceId may be null, which the two-argument overload passes. Only caller is checked.
     */
    public String doGetCurrent(final String sinceId,
                               final TaskCallback<Stream> callback,
                               final Object caller) {

        checkArguments(caller);

        Callable<Stream> callable = new Callable<Stream>() {
            @Override
            public Stream call() throws Exception {
                // Same 1500 ms floor as doLogin: a fetch that returns in 300 ms is held for 1200
                // ms more before the stream goes back.
                final long start = System.currentTimeMillis();
                final DataController dc = getApp().getDataController();
                final Stream stream = dc.getCurrent(sinceId);
                final long elapsed = System.currentTimeMillis() - start;
                final long delta = 1500L - elapsed;
                if (delta > 0) {
                    SystemClock.sleep(delta);
                }
                return stream;
            }
        };
        return add(callable, callback, caller);
    }

    /**
     * mode is passed through unchecked to dc.getPost; the two wrappers below fix it to "full" or
     * "lite".
     */
    public String doGetPost(final int id,
                            final String mode,
                            final TaskCallback<Post> callback,
                            final Object caller) {

        checkArguments(caller);

        Callable<Post> callable = new Callable<Post>() {
            @Override
            public Post call() throws Exception {
                final DataController dc = getApp().getDataController();
                return dc.getPost(id, mode);
            }
        };
        return add(callable, callback, caller);
    }

    public String doGetPostFull(final int id,
                                final TaskCallback<Post> callback,
                                final Object caller) {
        return doGetPost(id, "full", callback, caller);
    }

    public String doGetPostLite(final int id,
                                final TaskCallback<Post> callback,
                                final Object caller) {
        return doGetPost(id, "lite", callback, caller);
    }

    public String doLikePost(final int id,
                             final TaskCallback<String> callback,
                             final Object caller) {

        checkArguments(caller);

        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The String that likePost returns becomes the task result without change;
                // doUnlikePost below does the same with unlikePost.
                return getApp().getDataController().likePost(id);
            }
        };

        return add(callable, callback, caller);
    }

    public String doUnlikePost(final int id,
                               final TaskCallback<String> callback,
                               final Object caller) {

        checkArguments(caller);

        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getApp().getDataController().unlikePost(id);
            }
        };

        return add(callable, callback, caller);

    }

    /**
     * No checkArguments call here, so a null caller is not rejected before queueing; the four ints
     * go to getComments as given.
     */
    public String doGetComments(final int id,
                                final int count,
                                final int sinceId,
                                final int maxId,
                                final TaskCallback<CommentList> callback,
                                final Object caller) {

        Callable<CommentList> callable = new Callable<CommentList>() {
            @Override
            public CommentList call() throws Exception {
                return getApp().getDataController()
                        .getComments(id, count, sinceId, maxId);
            }
        };

        return add(callable, callback, caller);

    }

    /**
     * content is not null-checked; whatever postComment returns, including a failure, reaches the
     * callback.
     */
    public String doPostComment(final int id,
                                final String content,
                                final TaskCallback<Comment> callback,
                                final Object caller) {

        Callable<Comment> callable = new Callable<Comment>() {
            @Override
            public Comment call() throws Exception {
                return getApp().getDataController()
                        .postComment(id, content);
            }
        };

        return add(callable, callback, caller);

    }

    public String doDeleteComment(final int commentId,
                                  final TaskCallback<Boolean> callback,
                                  final Object caller) {

        // Yields true once deleteComment returns; a thrown exception goes to onTaskFailure
        // instead.
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                getApp().getDataController().deleteComment(commentId);
                return true;
            }
        };

        return add(callable, callback, caller);

    }

    /**
     * Only caller is checked; sinceId and maxId may be null and go to the server call as given.
     */
    public String doGetLikedStream(final String sinceId,
                                   final String maxId,
                                   final boolean ignoreCache,
                                   final TaskCallback<Stream> callback,
                                   final Object caller) {

        checkArguments(caller);

        Callable<Stream> callable = new Callable<Stream>() {

            @Override
            public Stream call() throws Exception {
                final DataController dc = getApp().getDataController();
                // the liked stream is always loaded from the server
                return dc.getLikedStream(sinceId, maxId);
            }
        };

        return add(callable, callback, caller);

    }

    public String doCacheCurrent(final boolean force,
                                 final TaskCallback<Stream> callback,
                                 final Object caller) {

        // With force false and a stored stream for today, the task fetches nothing and yields
        // null, so a null result here does not by itself mean failure.
        checkArguments(caller);

        Callable<Stream> callable = new Callable<Stream>() {

            @Override
            public Stream call() throws Exception {
                final AppDataStore ds = getApp().getAppDataStore();
                final CacheController cc = getApp().getCacheController();
                // Builds today's date as year-month-day from the device clock; this string is the
                // key checked against the data store.
                final String date = new JDateTime(System.currentTimeMillis()).toString("YYYY-MM-DD");
                // Only the data store is checked to decide whether to fetch; the memory cache is
                // not consulted here.
                final boolean hasCache = ds.hasStream(date);
                Stream stream = null;
                // A null from getCurrent is neither cached nor stored and is passed back as the
                // result.
                if (force || !hasCache) {
                    stream = getApp().getDataController().getCurrent();
                    if (stream != null) {
                        // A fetched stream goes to the memory cache and then to the data store,
                        // with past set to false.
                        cc.putStream(stream);
                        ds.putStream(stream, false);
                    }
                }

                return stream;
            }
        };

        return add(callable, callback, caller);
    }

    public String doGetCurrentStreamCache(final String date,
                                          final TaskCallback<Stream> callback,
                                          final Object caller) {

        // date must be non-null; it is the key for both the memory cache and the data store
        // lookup.
        checkArguments(date, caller);

        Callable<Stream> callable = new Callable<Stream>() {

            @Override
            public Stream call() throws Exception {
                final CacheController cc = getApp().getCacheController();
                final AppDataStore ds = getApp().getAppDataStore();
                // Looks in the memory cache first and falls back to the data store only on a miss;
                // a miss in both yields null, and nothing is fetched from the server.
                Stream stream = cc.getStream(date);
                if (stream == null) {
                    stream = ds.getCurrentStream(date);
                }

                if (stream != null) {
                    // The flag is set on both hit paths, so callers can tell a cached result from
                    // a fresh fetch.
                    stream.fromCache = true;
                }

                return stream;
            }
        };

        return add(callable, callback, caller);
    }

    public String doGetLikeStreamCache(final TaskCallback<Stream> callback,
                                       final Object caller) {

        checkArguments(caller);

        Callable<Stream> callable = new Callable<Stream>() {

            @Override
            public Stream call() throws Exception {
                final CacheController cc = getApp().getCacheController();
                final AppDataStore ds = getApp().getAppDataStore();
                // The liked stream lives in the memory cache under the fixed key
                // AppDataStore.LIKED_STREAM_DATE instead of a real date.
                Stream stream = cc.getStream(AppDataStore.LIKED_STREAM_DATE);
                if (stream == null) {
                    // On a data store hit the stream is not copied back into the memory cache.
                    stream = ds.getLikedStream();
                }

                if (stream != null) {
                    stream.fromCache = true;
                }

                return stream;
            }
        };

        return add(callable, callback, caller);
    }

    public String doGetPastStream(final String date,
                                  final boolean ignoreCache,
                                  final TaskCallback<Stream> callback,
                                  final Object caller) {

        checkArguments(date, caller);

        Callable<Stream> callable = new Callable<Stream>() {

            @Override
            public Stream call() throws Exception {
                final CacheController cc = getApp().getCacheController();
                final AppDataStore ds = getApp().getAppDataStore();
                final DataController dc = getApp().getDataController();
                Stream stream = null;

                // With ignoreCache true both caches are skipped and the stream always comes from
                // the server.
                if (!ignoreCache) {
                    stream = cc.getStream(date);
                    if (stream == null) {
                        stream = ds.getPastStream(date);
                    }
                }

                if (stream == null) {
                    // 从服务器上拉取数据
                    stream = dc.getStream(date);
                    // A stream fetched from the server is written only to the data store, with
                    // past set to true, and is not put in the memory cache. It is left
                    // unmarked, so fromCache stays as the fetch returned it.
                    if (stream != null) {
                        ds.putStream(stream, true);
                    }
                } else {
                    // Reached only when the memory cache or the data store returned a stream.
                    stream.fromCache = true;
                }
                return stream;
            }
        };

        return add(callable, callback, caller);
    }

    /**
     * Writes the given stream to the data store with the caller's past flag and yields true; with
     * no callback, a failure is seen only through the IOException reporting in add.
     */
    public String doSaveStreamDiscCache(final Stream stream,
                                        final boolean past,
                                        final Object caller) {
        checkArguments(stream, caller);

        Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                final AppDataStore ads = getApp().getAppDataStore();
                ads.putStream(stream, past);
                return true;
            }
        };
        // This overload takes a null callback, but the IOException wrapper is still installed.
        return add(callable, caller);
    }

    public String doRegisterDevice(final TaskCallback<String> callback,
                                   final Object caller) {

        checkArguments(caller);

        Callable<String> callable = new Callable<String>() {

            @Override
            public String call() throws Exception {
                // The String from registerDevice becomes the task result; doUnRegisterDevice and
                // doMergeDeviceData below pass their results back the same way.
                return getApp().getDataController().registerDevice();
            }
        };

        return add(callable, callback, caller);
    }

    public String doUnRegisterDevice(final TaskCallback<String> callback,
                                     final Object caller) {

        checkArguments(caller);

        Callable<String> callable = new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getApp().getDataController().unregisterDevice();
            }
        };

        return add(callable, callback, caller);
    }

    public String doMergeDeviceData(final TaskCallback<String> callback,
                                    final Object caller) {

        checkArguments(caller);

        Callable<String> callable = new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getApp().getDataController().mergeDeviceData();
            }
        };

        return add(callable, callback, caller);
    }

    /**
     * Clears data through DataUtils.cleanData, yields true, and is held to the same 1500 ms
     * minimum: cleanup that takes 200 ms is followed by a 1300 ms sleep.
     */
    public String doLogout(final TaskCallback<Boolean> callback,
                           final Object caller) {

        checkArguments(caller);

        Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                final long start = System.currentTimeMillis();
                DataUtils.cleanData(getApp());

                final long elapsed = System.currentTimeMillis() - start;
                final long delta = 1500L - elapsed;
                if (delta > 0) {
                    SystemClock.sleep(delta);
                }
                return true;
            }
        };

        return add(callable, callback, caller);

    }

    /**
     * No checkArguments call: null files give a null result instead of an error, and caller may be
     * null.
     */
    public String doCopyFile(final File src, final File dest,
                             final TaskCallback<String> callback,
                             final Object caller) {
        Callable<String> callable = new Callable<String>() {

            @Override
            public String call() throws Exception {
                String path = null;
                // When either file is null the copy is skipped and the task succeeds with a null
                // path.
                if (dest != null && src != null) {
                    IOUtils.copy(src, dest);
                    // Returns the destination path only if the file exists after the copy; an
                    // exception from IOUtils.copy goes to onTaskFailure and, if it is an
                    // IOException, to the reporting in add.
                    if (dest.exists()) {
                        path = dest.getPath();
                    }
                }

                return path;
            }
        };
        return add(callable, callback, caller);
    }

    /**
     * Returns at once without a toast or a task when the URI is empty, no cached image file is
     * found for it, or no destination file can be created; only past all three checks is a copy
     * queued.
     */
    public void doSaveImage(final String imageUri, final Object caller) {
        if (StringUtils.isEmpty(imageUri)) {
            return;
        }
        File src = ImageUtils.findImageCache(imageUri);
        if (src == null) {
            return;
        }

        // The destination is created on the calling thread before the copy task is queued; the
        // callback below captures it to register it with the media store.
        final File dest = ImageUtils.createPictureFile();
        if (dest == null) {
            return;
        }

        TaskCallback<String> callback = new SimpleTaskCallback<String>() {

            @Override
            public void onTaskSuccess(String result, Bundle extras) {
                // Adds dest to the media store and shows the returned path in the success message;
                // result is null when the copy ran but dest was missing afterward.
                super.onTaskSuccess(result, extras);
                MiscUtils.addToMediaStore(getApp(), dest);
                String text = getApp().getString(
                        R.string.msg_image_file_save_success_format, result);
                AndroidUtils.showToast(getApp(), text);
            }

            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                // Any copy failure gives the same fixed failure toast, whatever the exception
                // type.
                super.onTaskFailure(e, extras);
                AndroidUtils.showToast(
                        getApp(),
                        R.string.msg_image_file_save_failed
                );
            }
        };

        // The task id from doCopyFile is not returned, so cancelling this copy needs cancelAll
        // with the same caller.
        doCopyFile(src, dest, callback, caller);

    }


}
