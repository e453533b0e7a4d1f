/*
 * Stand-in for com.mcxiaoke.next.task.TaskCallback (the "next" task module, not served): the
 * result callback of a task added to TaskQueue. Both methods run on the main thread.
 */
package com.mcxiaoke.next.task;

import android.os.Bundle;

public interface TaskCallback<Result> {

    void onTaskSuccess(Result result, Bundle extras);

    void onTaskFailure(Throwable e, Bundle extras);
}
