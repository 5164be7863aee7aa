package com.pelvodex.service;

import com.pelvodex.bean.DownloadItem;
import com.pelvodex.bean.DownloadSession;

// Implemented by the client that binds DownService
public interface DownloadListener
{

    void onSessionStart(DownloadSession session);

    // 7 paused
    void onSessionStateChanged(DownloadSession session, int state);

    void onProgress(DownloadItem item, int speed, int loaded, int total);

    void onFinished(DownloadItem item);

    // 1 missing file, 2 md5 mismatch, 4 wrong kind of file
    void onFailed(DownloadItem item, int errorType);
}
