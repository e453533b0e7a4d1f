/*
 * Holds process-wide runtime flags in a lazily created singleton with volatile fields, such as
 * whether the home screen is showing, whether this is a cold start and whether data has expired.
 * Each flag is a plain get/set pair. volatile makes each write visible to other threads at once,
 * but a check followed by a set across two calls is not atomic.
 */
package com.talderex.daily.controller;

public final class StateMachine {

    private final Object mLock = new Object();

    /**
     * The holder class is loaded only on the first getInstance() call, so the instance is created
     * lazily and once, with thread safety coming from class initialization.
     */
    static class SingletonHolder {
        public static final StateMachine INSTANCE = new StateMachine();
    }

    public static StateMachine getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so getInstance() is the only way to obtain the instance.
     */
    private StateMachine() {
    }

    private volatile boolean mCurrentDataExpired = false;

    private volatile boolean mLikeDataChanged = false;

    private volatile boolean mHomeExists = false;

    private volatile boolean mHomeVisible = false;

    private volatile boolean mInitComplete = false;

    /**
     * The only flag that starts true; the others start false until set.
     */
    private volatile boolean mColdStart = true;

    private volatile boolean mReadMarkBackedUp = false;

    private volatile boolean mOfflineAlarmSet = false;

    public boolean isCurrentDataExpired() {
        return mCurrentDataExpired;
    }

    public void setCurrentDataExpired(boolean currentDataExpired) {
        this.mCurrentDataExpired = currentDataExpired;
    }

    public boolean isLikeDataChanged() {
        return mLikeDataChanged;
    }

    public void setLikeDataChanged(boolean likeDataChanged) {
        this.mLikeDataChanged = likeDataChanged;
    }

    public boolean isHomeExists() {
        return mHomeExists;
    }

    public void setHomeExists(boolean homeExists) {
        this.mHomeExists = homeExists;
    }

    public boolean isHomeVisible() {
        return mHomeVisible;
    }

    public void setHomeVisible(boolean homeVisible) {
        this.mHomeVisible = homeVisible;
    }

    public boolean isInitComplete() {
        return mInitComplete;
    }

    public void setInitComplete(boolean initComplete) {
        this.mInitComplete = initComplete;
    }

    public boolean isColdStart() {
        return mColdStart;
    }

    public void setColdStart(boolean coldStart) {
        this.mColdStart = coldStart;
    }

    public boolean isReadMarkBackedUp() {
        return mReadMarkBackedUp;
    }

    public void setReadMarkBackedUp(boolean readMarkBackedUp) {
        this.mReadMarkBackedUp = readMarkBackedUp;
    }

    public boolean isOfflineAlarmSet() {
        return mOfflineAlarmSet;
    }

    public void setOfflineAlarmSet(boolean set) {
        this.mOfflineAlarmSet = set;
    }

}
