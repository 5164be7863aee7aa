/*
 * Runs under Robolectric, so DownService gets a simulated Android environment and its Log output
 * can be printed. All items are queued at once. With -Dpause, it sleeps, pauses every item, waits
 * for each item in turn and downloads again only those that ended paused. It then waits for each
 * item's last result and prints the latest Toast text. DownServiceTest reuses PrintingListener and
 * the static helpers.
 */
package com.pelvodex.service;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;

import com.pelvodex.bean.DownloadItem;
import com.pelvodex.bean.DownloadSession;

// The start: binds DownService as the store's front end does and downloads each of -Durls into -Ddir,
// pausing and resuming each after -Dpause seconds; https trusts the certificate -Dtrust.
// Not a test: surefire's default pattern leaves it out.
@RunWith(RobolectricTestRunner.class)
public class DownServiceRunner
{

    // Prints each event and keeps how each item last ended: paused, finished or failed
    static class PrintingListener
        implements DownloadListener
    {

        /**
         * Concurrent maps, because callbacks and await may run on different threads.
         */
        final Map results = new ConcurrentHashMap();
        /**
         * Holds the loaded count of the first progress callback for each item; putIfAbsent keeps
         * the earliest value. Removing an entry therefore records where the next run starts.
         */
        final Map firstLoaded = new ConcurrentHashMap();

        public void onSessionStart(DownloadSession session)
        {
            System.out.println("start " + session.getIndex() + " " + session.getItem().getId());
        }

        public void onSessionStateChanged(DownloadSession session, int state)
        {
            System.out.println("session " + session.getIndex() + " state " + state);
            if(state == 7)
                results.put(session.getItem().getId(), "paused " + session.getItem().getId());
        }

        public void onProgress(DownloadItem item, int speed, int loaded, int total)
        {
            firstLoaded.putIfAbsent(item.getId(), Integer.valueOf(loaded));
            System.out.println("progress " + item.getId() + " " + loaded + "/" + total + " " + speed + " B/s");
        }

        public void onFinished(DownloadItem item)
        {
            results.put(item.getId(), "finished " + item.getId() + " " + item.getFile().getAbsolutePath() + " " + item.getFileMd5());
        }

        public void onFailed(DownloadItem item, int errorType)
        {
            results.put(item.getId(), "failed " + item.getId() + " error " + errorType);
        }

        // Idles the main looper, so that what the service posts to it runs, until the item has ended
        String await(String id, long millis)
            throws InterruptedException
        {
            // Callers pass Long.MAX_VALUE / 2 to wait with no practical limit. With the full
            // Long.MAX_VALUE, the sum would overflow to a negative deadline and the loop would end
            // at once.
            long deadline = System.currentTimeMillis() + millis;
            while(!results.containsKey(id) && System.currentTimeMillis() < deadline)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50L);
            }
            // The extra sleep and idle let work posted around the final callback, such as a Toast,
            // run before the result is read. The result is null if the deadline passed first.
            Thread.sleep(200L);
            shadowOf(Looper.getMainLooper()).idle();
            String result = (String)results.get(id);
            System.out.println(result);
            return result;
        }
    }

    static DownService bind()
    {
        // create() runs onCreate, which sets up the executor and the RecordStore; onBind then
        // returns the same instance through DownBinder.
        DownService service = Robolectric.buildService(DownService.class).create().get();
        return ((DownService.DownBinder)service.onBind(new Intent())).getService();
    }

    // id and file name from the url's last segment
    static DownloadItem newItem(String url, String dir)
    {
        String name = url.substring(url.lastIndexOf('/') + 1);
        DownloadItem item = new DownloadItem();
        item.setId(name);
        item.setUrl(url);
        item.setSaveDir(dir);
        item.setFileName(name);
        // For "big.apk", the last dot gives ".apk". A name without a dot gives -1, which is
        // clamped to 0, so the whole name becomes the extension.
        item.setExtension(name.substring(Math.max(name.lastIndexOf('.'), 0)));
        item.setStartMode(1);
        return item;
    }

    @Test
    public void run()
        throws Exception
    {
        ShadowLog.stream = System.out;
        // Done before bind, so https connections use the given certificate from the start.
        if(System.getProperty("trust") != null)
            StubServer.trust(new java.io.File(System.getProperty("trust")));
        DownService service = bind();
        PrintingListener listener = new PrintingListener();
        service.setListener(listener);
        String urls[] = System.getProperty("urls").split(",");
        DownloadItem items[] = new DownloadItem[urls.length];
        for(int index = 0; index < urls.length; index++)
        {
            items[index] = newItem(urls[index].trim(), System.getProperty("dir"));
            service.download(items[index]);
        }
        if(System.getProperty("pause") != null)
        {
            Thread.sleep(Long.parseLong(System.getProperty("pause")) * 1000L);
            for(int index = 0; index < items.length; index++)
                service.pause(items[index].getId());
            for(int index = 0; index < items.length; index++)
                if(listener.await(items[index].getId(), Long.MAX_VALUE / 2).startsWith("paused"))
                {
                    // Removed first, so the next await waits for the new run's outcome instead of
                    // returning the old paused line.
                    listener.results.remove(items[index].getId());
                    System.out.println("resume " + items[index].getId());
                    service.download(items[index]);
                }
        }
        System.out.println("---");
        for(int index = 0; index < items.length; index++)
            listener.await(items[index].getId(), Long.MAX_VALUE / 2);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }
}
