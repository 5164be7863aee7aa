/*
 * Shows message as a long Toast, using the task's service as the Context. Because it is a
 * Runnable, it can be posted to the main looper, where Toasts must run.
 */
package com.pelvodex.service;

import android.widget.Toast;

final class ErrorNotifier
    implements Runnable
{

    private final DownloadTask task;
    private final String message;

    ErrorNotifier(DownloadTask downloadtask, String message)
    {
        task = downloadtask;
        this.message = message;
    }

    @Override
    public void run()
    {
        Toast.makeText(task.service, message, Toast.LENGTH_LONG).show();
    }
}
