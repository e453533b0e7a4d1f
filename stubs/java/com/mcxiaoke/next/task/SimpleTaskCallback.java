/*
 * Stand-in for com.mcxiaoke.next.task.SimpleTaskCallback (the "next" task module, not served): a
 * TaskCallback whose methods do nothing, for callers that override only what they need.
 */
package com.mcxiaoke.next.task;

import android.os.Bundle;

public class SimpleTaskCallback<Result> implements TaskCallback<Result> {

    @Override
    public void onTaskSuccess(Result result, Bundle extras) {
    }

    @Override
    public void onTaskFailure(Throwable e, Bundle extras) {
    }
}
