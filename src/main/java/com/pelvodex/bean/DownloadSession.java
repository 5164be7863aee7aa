/*
 * One run of a DownloadItem inside DownService, numbered in the order download() created it. An
 * item that is downloaded again after a pause gets a new session.
 */
package com.pelvodex.bean;

public class DownloadSession
{

    private int index;
    private volatile DownloadItem item;
    /**
     * volatile because pause() sets this flag on the caller's thread while the session's task runs
     * on a pool thread.
     */
    private volatile boolean paused;
    private volatile boolean running;

    public DownloadSession(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public DownloadItem getItem()
    {
        return item;
    }

    public void setItem(DownloadItem item)
    {
        this.item = item;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }
}
