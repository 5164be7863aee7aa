/*
 * Android service that takes DownloadItems from a bound client and runs each one as a DownloadTask
 * on a thread pool. download and pause share the sessions list under the instance lock. Each task
 * is given the service itself, and RangeDownloader uses that reference to reach recordStore.
 * onCreate must run before download, because it builds the executor and the store.
 */
package com.pelvodex.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelvodex.bean.DownloadItem;
import com.pelvodex.bean.DownloadSession;

// Runs a DownloadTask for each item that the bound client hands over
public class DownService
    extends Service
{

    /**
     * Returned by onBind, so a client in the same process gets this service object directly.
     */
    public final class DownBinder
        extends Binder
    {

        public DownService getService()
        {
            return DownService.this;
        }
    }

    private static final String TAG = "DownService";
    public RecordStore recordStore;
    ExecutorService executor;
    /**
     * volatile, so a listener stored by setListener is seen by any thread that reads it later.
     */
    volatile DownloadListener listener;
    /**
     * Bound to the main looper, where Toasts and other UI work must run.
     */
    Handler handler;
    // the store's file hosts; placeholders for the real ones
    String mirrorHosts[] = {
        "http://files.example", "http://mirror.files.example"
    };
    private final List sessions = new ArrayList();

    @Override
    public void onCreate()
    {
        super.onCreate();
        recordStore = new RecordStore(this);
        // cached: a task waits for its ranges on the same pool
        executor = Executors.newCachedThreadPool();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new DownBinder();
    }

    public void setListener(DownloadListener downloadlistener)
    {
        listener = downloadlistener;
    }

    public synchronized void download(DownloadItem item)
    {
        // The index is the list size before the add, so the first session is 0 and the second is
        // 1. A repeat download of a paused item gets a new index.
        DownloadSession session = new DownloadSession(sessions.size());
        session.setItem(item);
        session.setRunning(true);
        sessions.add(session);
        executor.execute(new DownloadTask(this, session));
    }

    public synchronized void pause(String id)
    {
        for(int index = 0; index < sessions.size(); index++)
        {
            DownloadSession session = (DownloadSession)sessions.get(index);
            DownloadItem item = session.getItem();
            // Flags every session whose item has this id; the null check skips a session that has
            // no item.
            if(item != null && item.getId().equals(id))
                session.setPaused(true);
        }
    }

    // true when the path ends with a suffix that the store serves
    boolean checkPath(String path)
    {
        if(path == null)
            return false;
        String lower = path.toLowerCase();
        return lower.endsWith(".apk") || lower.endsWith(".zip");
    }

    public static void log(DownService service, String message)
    {
        Log.i(TAG, message);
    }

    public static void logError(DownService service, Exception exception)
    {
        Log.e(TAG, exception.toString());
    }
}
