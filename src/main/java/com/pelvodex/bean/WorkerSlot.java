/*
 * Pairs one RangeDownloader with a slot index and an error count. setDownloader swaps in a new
 * downloader while the slot keeps its index and the errors counted so far.
 */
package com.pelvodex.bean;

import com.pelvodex.util.RangeDownloader;

public class WorkerSlot
{

    private int index;
    private int errorCount;
    private RangeDownloader downloader;

    public WorkerSlot(int index, int errorCount, RangeDownloader downloader)
    {
        this.index = index;
        this.errorCount = errorCount;
        this.downloader = downloader;
    }

    public RangeDownloader getDownloader()
    {
        return downloader;
    }

    public void setDownloader(RangeDownloader downloader)
    {
        this.downloader = downloader;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount(int errorCount)
    {
        this.errorCount = errorCount;
    }
}
