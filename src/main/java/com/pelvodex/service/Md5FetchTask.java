/*
 * Wraps task.requestServerMd5(item, url) in a Runnable, so the server md5 request can run on a
 * thread other than the one that creates it.
 */
package com.pelvodex.service;

import com.pelvodex.bean.DownloadItem;

final class Md5FetchTask
    implements Runnable
{

    private final DownloadTask task;
    private final DownloadItem item;
    private final String url;

    Md5FetchTask(DownloadTask downloadtask, DownloadItem downloaditem, String url)
    {
        task = downloadtask;
        item = downloaditem;
        this.url = url;
    }

    @Override
    public void run()
    {
        task.requestServerMd5(item, url);
    }
}
