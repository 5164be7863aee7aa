/*
 * Each RangeDownloader runs one range of an item on a pool thread. It asks the server for the
 * bytes from currentPosition to endPosition, writes them at the same offset in the file, and saves
 * the new position in DownService.recordStore after every chunk. A later RangeDownloader built
 * with that saved position resumes from there. Other threads stop it with setCancelled and watch
 * isStopped, isFinished and getLoadedSize.
 */
package com.pelvodex.util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import com.pelvodex.bean.DownloadItem;
import com.pelvodex.service.DownService;

// Fetches the bytes startPosition..endPosition (both included) of the item into its file
public class RangeDownloader
    implements Runnable
{

    private final DownService service;
    private final DownloadItem item;
    private final int threadId;
    private final URL url;
    private final File file;
    private final long startPosition;
    private final long endPosition;
    /**
     * This field and the flags below are volatile because run writes them on its own thread while
     * other threads poll the getters.
     */
    private volatile long currentPosition;
    private volatile boolean stopped;
    private volatile boolean finished;
    private volatile boolean cancelled;

    public RangeDownloader(DownService downservice, DownloadItem downloaditem, int threadId, URL url, File file, long startPosition, long endPosition, long currentPosition)
    {
        service = downservice;
        item = downloaditem;
        this.threadId = threadId;
        this.url = url;
        this.file = file;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.currentPosition = currentPosition;
    }

    @Override
    public void run()
    {
        HttpURLConnection connection = null;
        RandomAccessFile out = null;
        try
        {
            connection = NetUtil.openConnection(url.toString());
            // For start 500001, end 1000000 and a kept position of 700000, the header is
            // "bytes=700000-1000000", which includes both ends.
            connection.setRequestProperty("Range", (new StringBuilder("bytes=")).append(currentPosition).append("-").append(endPosition).toString());
            InputStream in = connection.getInputStream();
            out = new RandomAccessFile(file, "rw");
            out.seek(currentPosition);
            byte buffer[] = new byte[8192];
            int read;
            // Cancellation is checked only between reads, so a read already in progress is still
            // written and saved.
            while(!cancelled && (read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
                currentPosition += read;
                // The position is saved after the write, so a kept position never points past
                // bytes that are already in the file.
                service.recordStore.savePosition(item.getId(), threadId, currentPosition);
            }
            // the last range ends at the length, which the server clamps
            if(!cancelled && (currentPosition > endPosition || currentPosition == item.getTotalSize()))
                finished = true;
        }
        catch(Exception exception)
        {
            // A timeout or dropped connection ends here with finished still false, and the last
            // saved position stays in the store.
            DownService.logError(service, exception);
        }
        finally
        {
            try
            {
                if(out != null)
                    out.close();
            }
            catch(Exception exception) { }
            if(connection != null)
                connection.disconnect();
            DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append(threadId).append(" stopped at ").append(currentPosition).append(finished ? ", finished" : "").toString());
            // Set last: by the ordering of volatile writes, a thread that sees stopped as true
            // also sees the final currentPosition and finished.
            stopped = true;
        }
    }

    public long getLoadedSize()
    {
        // For start 500001 and current position 700000, this gives 199999 bytes.
        return currentPosition - startPosition;
    }

    public long getCurrentPosition()
    {
        return currentPosition;
    }

    public long getEndPosition()
    {
        return endPosition;
    }

    public int getThreadId()
    {
        return threadId;
    }

    public URL getUrl()
    {
        return url;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void setStopped(boolean stopped)
    {
        this.stopped = stopped;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
}
