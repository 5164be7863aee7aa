/*
 * Runs one download session on a worker thread. It probes the item's URL, checks whether a local
 * file of the same size is already complete, and otherwise splits the content into byte ranges
 * that RangeDownloader workers fetch in parallel on the service executor. performDownload drives a
 * polling loop that ticks about once a second: it sums progress, restarts stopped workers from
 * positions saved in the service's record store, and reports to the service listener.
 * rebalanceWorkers chooses the preferred source for those restarts. handleResult turns the loop's
 * result code into listener callbacks, session cleanup or a retry, and server MD5 values are
 * cached per item id and checked once all ranges finish.
 */
package com.pelvodex.service;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import android.content.pm.PackageManager;

import com.pelvodex.bean.DownloadItem;
import com.pelvodex.bean.DownloadSession;
import com.pelvodex.bean.WorkerSlot;
import com.pelvodex.util.Md5Util;
import com.pelvodex.util.NetUtil;
import com.pelvodex.util.RangeDownloader;
import com.pelvodex.util.ServerApi;

/**
 * Each instance serves a single DownloadSession. Its maps and counters persist across the
 * recursive retries made by handleResult but are not shared with other tasks.
 */
final class DownloadTask
    implements Runnable
{

    /**
     * Gives access to the executor, recordStore, listener, handler, mirrorHosts and the static
     * logging helpers of the owning service.
     */
    final DownService service;
    private DownloadSession session;
    /**
     * Maps an item id to the MD5 string returned by the server. It is filled by requestServerMd5,
     * holds null when the server reports no value, and is read by fetchServerMd5 and
     * verifyFileMd5.
     */
    private Map serverMd5s;
    private Map activeItems;
    private Map failedUrls;
    /**
     * Holds per-second byte deltas keyed by the second modulo 20, as a string, for averageSpeed.
     * It is cleared after 20 idle ticks so stale samples do not skew the average.
     */
    private Map speedHistory;
    /**
     * The polling loop compares this with its tick counter using equality, so the scheduled
     * rebalance happens only once per performDownload call, at tick 15.
     */
    private int checkInterval;
    /**
     * Holds the key "url", which maps to the source of the fastest worker as chosen by
     * rebalanceWorkers. Worker restarts prefer that source, and the map is cleared after 20 idle
     * ticks.
     */
    private Map mirrorParams;
    /**
     * Counts error retries and is passed to performDownload as the attempt number. It therefore
     * shifts which mirror each worker starts on, and at value 3 it forces a single worker.
     */
    private int retryCount;
    /**
     * Counts retries made while no network is available. Each one waits 3 seconds, and the session
     * is given up once the count reaches 100.
     */
    private int failCount;

    public DownloadTask(DownService downservice, DownloadSession downloadsession)
    {
        service = downservice;
        session = null;
        serverMd5s = new HashMap();
        activeItems = new HashMap();
        failedUrls = new HashMap();
        speedHistory = new HashMap();
        checkInterval = 15;
        mirrorParams = new HashMap();
        // With both counters at zero, the first performDownload call runs as attempt 0, using up
        // to five workers and no mirror offset.
        retryCount = 0;
        failCount = 0;
        session = downloadsession;
    }

    // Result: 1 finished, 4 paused, 6 local file already complete and verified, 2 error, 0 otherwise
    private int performDownload(int attempt)
    {
        // Every state change in this method (size, file, error type, progress, state) is written
        // to this one item object.
        DownloadItem item = session.getItem();
        activeItems.put(item.getId(), null);
        int result;
        WorkerSlot slots[] = null;
        try
        {
            // This request is used only to learn the response code, the URL the connection ended
            // at, and the content length. The transfer itself is done later by the range workers.
            HttpURLConnection connection = NetUtil.openConnection(item.getUrl());
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Only a 200 response with a positive length starts a download. Any other response
            // falls through to the throw at the end of the try block, and the catch turns that
            // into result 2.
            if(responseCode == 200 && connection.getContentLength() > 0)
            {
                URL url = connection.getURL();
                // The content length is an int, so the block-size and range arithmetic below is
                // done in int before being widened to long.
                int contentLength = connection.getContentLength();
                item.setTotalSize(contentLength);
                File dir = new File(item.getSaveDir());
                dir.mkdirs();
                String longUrl = url.toString();
                String path = url.getPath();
                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append("\u5f97\u5230\u7684\u957f\u5730\u5740\u8def\u5f84\uff1a").append(path).toString());
                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append("\u5f97\u5230\u7684\u957f\u5730\u5740: ").append(longUrl).toString());
                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append("\u5f97\u5230\u7684\u6570\u636e\u5927\u5c0f\uff1a").append(contentLength).toString());
                // When the service rejects the path, the error type is set to 1 if the path
                // contains "404.html" and to 4 otherwise. The exception that follows leads to
                // result 2.
                if(!service.checkPath(path))
                {
                    // Any earlier failed path stored for this item is also passed to checkPath
                    // before the attempt is abandoned.
                    String failedUrl = (String)failedUrls.get(item.getId());
                    if(failedUrl != null && !failedUrl.equals(""))
                        service.checkPath(failedUrl);
                    if(path != null && path.contains("404.html"))
                        item.setErrorType(1);
                    else
                        item.setErrorType(4);
                    throw new Exception((new StringBuilder(String.valueOf(item.getId()))).append("   ").append("\u9519\u8bef\u7c7b\u578b\uff1a\u540e\u7f00\u4e0d\u5339\u914d\n").append("\u8bf7\u6c42\u5730\u5740\uff1a").append(item.getUrl()).append("\n").append("\u8fd4\u56de\u7684\u957f\u5730\u5740\u4e3a\uff1a").append(longUrl).toString());
                }
                File file = new File(dir, item.getFileName());
                // createNewFile creates an empty file only when none exists. A fresh download
                // therefore sees length 0, while a resumed one sees the size already written.
                file.createNewFile();
                item.setFile(file);
                long localLength = file.length();
                // An equal size counts as complete only after verification. If verification fails,
                // control falls through to the normal range download below, which rewrites the
                // file from its saved positions.
                if(contentLength == localLength)
                {
                    DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append("\u672c\u5730\u5df2\u7ecf\u5b58\u5728\uff0c\u8be5\u6587\u4ef6\uff1a").append(file.getAbsolutePath()).append("\n,\u6b63\u5728\u8fdb\u884cmd5\u9a8c\u8bc1").toString());
                    // When the server answers with status 1, the MD5 comparison alone decides the
                    // outcome. The lighter APK package check is used only when the MD5 request
                    // fails or returns another status.
                    if(requestServerMd5(item, longUrl))
                    {
                        if(verifyFileMd5(item, file))
                            return 6;
                    } else
                    if(item.getExtension().equals(".apk") && verifyApkPackage(file))
                    {
                        DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append("\u8be5\u6587\u4ef6\uff1a").append(file.getAbsolutePath()).append("\n,\u65e0\u6cd5\u83b7\u53d6\u670d\u52a1\u7aef\uff0cmd5\u503c\u4ec5\u505a\u7b80\u5355 apk\u9a8c\u8bc1").toString());
                        return 6;
                    }
                } else
                if(localLength > contentLength)
                {
                    service.recordStore.delete(item.getId());
                    file.delete();
                } else
                if(localLength == 0L)
                    service.recordStore.delete(item.getId());
                // The server MD5 is fetched in the background here only if it is not cached; it is
                // read later by verifyFileMd5 in handleResult.
                fetchServerMd5(item, longUrl);
                String mirrors[] = buildMirrorUrls(longUrl);
                // These saved positions are indexed by worker number, both here and again when a
                // stopped worker is restarted.
                long savedPositions[] = service.recordStore.getPositions(item.getId());
                int threadCount = chooseThreadCount(contentLength);
                // The fourth attempt (attempt 3, which is the last one handleResult allows) drops
                // to a single worker that downloads the whole range.
                if(attempt == 3)
                    threadCount = 1;
                int blockSize;
                // Ceiling division. For example, 10 bytes over 3 workers gives a block size of 4,
                // so the workers get the ranges 0–4, 5–8 and 9–10, with the last end clamped to
                // the length of 10.
                if(contentLength % threadCount == 0)
                    blockSize = contentLength / threadCount;
                else
                    blockSize = contentLength / threadCount + 1;
                slots = new WorkerSlot[threadCount];
                for(int index = 0; index < threadCount; index++)
                {
                    // This nominal start duplicates the first value of startPosition and is kept
                    // only so the log can show how far the resumed position is past it.
                    long blockStart = index == 0 ? 0 : index * blockSize + 1;
                    long startPosition = index == 0 ? 0 : index * blockSize + 1;
                    // A saved position replaces the nominal start only when it is at or beyond it.
                    // Smaller or zero saved values are ignored.
                    if(savedPositions[index] >= startPosition)
                        startPosition = savedPositions[index];
                    long endPosition = (index + 1) * blockSize;
                    if(endPosition > contentLength)
                        endPosition = contentLength;
                    // The last worker's range always ends at the content length, whatever the
                    // block arithmetic gave.
                    if(index == threadCount - 1)
                        endPosition = contentLength;
                    DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append(index).append(" \u53f7\uff0c\u7ebf\u7a0b").append("\u4e0b\u8f7d\u5230\u7684\u6570\u636e\u5927\u5c0f\u4e3a -> ").append(startPosition - blockStart).append("  tem_startPosition = ").append(blockStart).append("  startPosition =  ").append(startPosition).append("    endPosition = ").append(endPosition).toString());
                    // Sources rotate with the attempt number. With 3 mirrors and attempt 1,
                    // workers 0, 1 and 2 start on mirrors 1, 2 and 0.
                    String source = mirrors[(index + attempt) % mirrors.length];
                    RangeDownloader downloader = new RangeDownloader(service, item, index, new URL(source), file, startPosition, endPosition, startPosition);
                    slots[index] = new WorkerSlot(index, 0, downloader);
                    // A worker whose saved position already reaches its end is marked finished
                    // without being submitted, so the loop below does not wait for it.
                    if(endPosition > startPosition)
                        service.executor.execute(slots[index].getDownloader());
                    else
                        slots[index].getDownloader().setFinished(true);
                    DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append(index).append("\u53f7\u7ebf\u7a0b\uff0c\u6570\u636e\u6e90  \n-> ").append(source).append("\n").toString());
                }

                boolean finished = false;
                // Each tick's total starts from this remainder of the length divided by the worker
                // count, before the progress of each worker is added to it.
                int remainder = contentLength % threadCount;
                long idleSeconds = 0L;
                long lastTotal = 0L;
                int seconds = 0;
                // Each pass of the loop is one tick of about a second. The loop ends when all
                // workers are finished, which breaks out with item state 1, or when the session is
                // paused.
                while(!finished && !session.isPaused())
                {
                    long total = remainder;
                    seconds++;
                    if(seconds == checkInterval)
                        rebalanceWorkers(slots, mirrorParams);
                    for(int index = 0; index < slots.length; index++)
                    {
                        long loaded;
                        // Progress for a worker is its current position minus the previous
                        // worker's end position, or minus 0 for the first worker. With a block
                        // size of 4, worker 1 at position 7 counts 7 − 4 = 3.
                        if(index - 1 < 0)
                            loaded = slots[index].getDownloader().getCurrentPosition() - 0L;
                        else
                            loaded = slots[index].getDownloader().getCurrentPosition() - slots[index - 1].getDownloader().getEndPosition();
                        total = loaded + total;
                        // Restarts happen only while the network is up, and only for a worker that
                        // has stopped without finishing. Such a worker may have been stopped by
                        // rebalanceWorkers, by the idle handling below, or by the worker itself.
                        if(NetUtil.isNetworkAvailable(service) && slots[index].getDownloader().isStopped() && !slots[index].getDownloader().isFinished())
                        {
                            // The positions are re-read from the record store so that the new
                            // worker resumes where the old one last saved.
                            long positions[] = service.recordStore.getPositions(item.getId());
                            int threadId = slots[index].getDownloader().getThreadId();
                            slots[threadId].setErrorCount(slots[threadId].getErrorCount() + 1);
                            // A worker restarted more than 10 times aborts the whole attempt. The
                            // catch block then cancels every worker and returns 2.
                            if(slots[threadId].getErrorCount() > 10)
                                throw new Exception((new StringBuilder(String.valueOf(item.getId()))).append("   ").append(threadId).append(" \u53f7\u7ebf\u7a0b\uff0c\u9519\u8bef\u6b21\u6570\u592a\u591a\u4e86\uff0c\u7b97\u4e86\u5427\uff0c\u653e\u5f03\uff01\uff01\u7b49\u5f85\u4e0b\u8f6e\u4e0b\u8f7d\u5427!\n\u5f15\u7528\u7684\u4e0b\u8f7d\u5730\u5740\uff1a").append(slots[threadId].getDownloader().getUrl().toString()).toString());
                            // Uses the same range formula as the first assignment. For the last
                            // worker, the clamp gives the content length because the block size
                            // was rounded up.
                            long restartPosition = threadId == 0 ? 0 : threadId * blockSize + 1;
                            if(positions[threadId] >= restartPosition)
                                restartPosition = positions[threadId];
                            long restartEnd = (threadId + 1) * blockSize;
                            if(restartEnd > contentLength)
                                restartEnd = contentLength;
                            // A worker that has already reached its end is marked finished instead
                            // of being restarted, and the sources are re-ranked.
                            if(restartPosition < restartEnd)
                            {
                                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append(threadId).append("\u53f7\u7ebf\u7a0b\uff0c\u9519\u8bef\u6b21\u6570\uff1a ").append(slots[threadId].getErrorCount()).append(" \u672a\u5b8c\u6210\u5206\u914d\u7684\u4e0b\u8f7d\u4efb\u52a1\u63d0\u524d\u505c\u6b62\uff0c\u73b0\u91cd\u65b0\u5f00\u542f\uff0c\u7ee7\u7eed\u4e0b\u8f7d..\n").toString());
                                String currentUrl = slots[threadId].getDownloader().getUrl().toString();
                                // Picks the mirror after the current one, wrapping around. If the
                                // current URL is not in the list, indexOfUrl gives 0, so mirror 1
                                // mod n is chosen.
                                String nextMirror = mirrors[(indexOfUrl(currentUrl, mirrors) + 1) % mirrors.length];
                                String source = (String)mirrorParams.get("url");
                                // The fastest source recorded by rebalanceWorkers is preferred,
                                // unless it is missing, empty or the source this worker already
                                // uses.
                                if(source != null && source.length() > 0 && !currentUrl.equals(source))
                                {
                                    DownService.log(service, (new StringBuilder(String.valueOf(threadId))).append("\u53f7\u7ebf\u7a0b\uff0c\u4f7f\u7528\u9ad8\u901f\u5730\u5740...\n").toString());
                                } else
                                {
                                    source = nextMirror;
                                }
                                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append("   ").append(threadId).append("\u53f7\u7ebf\u7a0b\uff0c\u6570\u636e\u6e90 \n-> ").append(source).append("\n").toString());
                                RangeDownloader restarted = new RangeDownloader(service, item, threadId, new URL(source), file, restartPosition, restartEnd, restartPosition);
                                slots[threadId].setDownloader(restarted);
                                service.executor.execute(slots[threadId].getDownloader());
                                // Waits half a second after each restart before the loop goes on.
                                Thread.sleep(500L);
                            } else
                            {
                                slots[index].getDownloader().setFinished(true);
                                rebalanceWorkers(slots, mirrorParams);
                            }
                        }
                    }

                    // The download counts as finished only when every slot reports finished,
                    // including slots whose downloaders were replaced by restarts.
                    finished = true;
                    for(int index = 0; index < slots.length; index++)
                        if(!slots[index].getDownloader().isFinished())
                        {
                            finished = false;
                            break;
                        }

                    if(finished)
                    {
                        // Item state 1 is what makes the code after the loop return result 1. The
                        // record-store state is also set to 2.
                        service.recordStore.setState(2, item.getId());
                        item.setState(1);
                        break;
                    }
                    // Gives the bytes gained since the last tick. On the first tick lastTotal is
                    // still 0, so the delta would include any resumed bytes, which is why speed is
                    // forced to 0 when seconds is 1.
                    int delta = (int)(total - lastTotal);
                    int speed;
                    if(seconds != 1)
                        speed = averageSpeed(seconds, delta, speedHistory);
                    else
                        speed = 0;
                    // After 20 ticks in a row with no progress, every worker is cancelled and
                    // stopped. Because the mirror choice has been cleared, workers restarted by
                    // the check above then move to the next mirror, and each restart adds to that
                    // worker's error count.
                    if(delta == 0)
                    {
                        idleSeconds = 1L + idleSeconds;
                        if(idleSeconds >= 20L)
                        {
                            for(int index = 0; index < slots.length; index++)
                            {
                                Thread.sleep(100L);
                                if(slots[index] != null)
                                {
                                    slots[index].getDownloader().setCancelled(true);
                                    slots[index].getDownloader().setStopped(true);
                                }
                            }
                            idleSeconds = 0L;
                            speedHistory.clear();
                            mirrorParams.clear();
                            DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append(": \u7b49\u4e86 20\u79d2\u4e86\uff0c\u8fd8\u662f\u6ca1\u6709\u6570\u636e\uff0c\u6682\u505c\u4e4b\u524d\u7684\u4e0b\u8f7d\uff0c\u91cd\u65b0\u5f00\u542f").toString());
                        }
                    } else
                    {
                        idleSeconds = 0L;
                    }
                    // Progress is published every tick. The total is cast to int for the listener,
                    // to match the int content length.
                    item.setDownloadedSize(total);
                    item.setSpeed(speed);
                    if(service.listener != null)
                        service.listener.onProgress(item, speed, (int)total, contentLength);
                    Thread.sleep(1000L);
                    lastTotal = total;
                }

                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append(": \u6d88\u8017\u4e86\uff1a").append(seconds).append("\u79d2").toString());
                // On completion the listener gets one final report with both the progress and the
                // total set to the content length.
                if(item.getState() == 1)
                {
                    result = 1;
                    if(service.listener != null)
                        service.listener.onProgress(item, 0, contentLength, contentLength);
                    return result;
                }
                // On pause, every worker is cancelled and stopped. The saved positions stay in the
                // record store for a later resume.
                if(session.isPaused())
                {
                    result = 4;
                    for(WorkerSlot slot : slots)
                    {
                        RangeDownloader downloader = slot.getDownloader();
                        downloader.setCancelled(true);
                        downloader.setStopped(true);
                    }
                    return result;
                }
                // Reached only when the loop ends with the item not in state 1 and the session not
                // paused. handleResult treats this result like an error.
                return 0;
            }
            // A 404 is marked as error type 1. Every other non-200 response, or a zero length,
            // keeps the error type the item already had.
            if(responseCode == 404)
                item.setErrorType(1);
            throw new Exception((new StringBuilder(String.valueOf(item.getId()))).append(": \u8bf7\u6c42\u5730\u5740\uff1a").append(item.getUrl()).append("\n").append("\u8fd4\u56de\u72b6\u6001\u7801\uff1a").append(responseCode).append("\u6570\u636e\u957f\u5ea6\uff1a").append(connection.getContentLength()).toString());
        }
        catch(Exception exception)
        {
            // Every worker created so far is cancelled and stopped. Slots that were never created
            // are null and are skipped.
            DownService.logError(service, exception);
            if(slots != null)
                for(WorkerSlot slot : slots)
                    if(slot != null)
                    {
                        slot.getDownloader().setCancelled(true);
                        slot.getDownloader().setStopped(true);
                    }
            result = 2;
        }
        return result;
    }

    /**
     * Stores this tick's delta under the key second mod 20. It then reads up to 10 entries using
     * keys counted down from the map size mod 20, counts a missing key as 0 bytes, and divides the
     * sum by the number of entries read, at least 1. The method is synchronized on this task.
     */
    private synchronized int averageSpeed(int second, int delta, Map map)
    {
        int average = 0;
        long key = 0L;
        try
        {
            map.put(String.valueOf(second % 20), Integer.valueOf(delta));
            int size = map.size();
            int count = 0;
            int sum = 0;
            for(; size > 0 && count < 10; count++, size--)
            {
                key = size % 20;
                Integer value = (Integer)map.get(String.valueOf(key));
                int bytes;
                if(value == null)
                {
                    DownService.log(service, "************  ahahaahahahahahahah  ****************");
                    bytes = 0;
                } else
                {
                    bytes = value.intValue();
                }
                sum += bytes;
            }

            average = sum / (count != 0 ? count : 1);
        }
        catch(Exception exception)
        {
            DownService.log(service, (new StringBuilder("\u51fa\u9519\u7684key = ")).append(key).toString());
            DownService.logError(service, exception);
        }
        return average;
    }

    /**
     * Returns the index of the last entry equal to the URL, or 0 when no entry matches.
     */
    private int indexOfUrl(String url, String urls[])
    {
        int found = 0;
        for(int index = 0; index < urls.length; index++)
            if(url.equals(urls[index]))
                found = index;

        return found;
    }

    /**
     * Runs one download attempt and acts on its result. Retries call this method again
     * recursively, with retryCount and failCount carried over in the fields.
     */
    private void handleResult()
    {
        DownService.log(service, (new StringBuilder(String.valueOf(session.getIndex()))).append(" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u4e0b\u8f7d\u5f00\u59cb\u4e0b\u8f7d\uff0c\u91cd\u590d\u6b21\u6570\u4e3a\uff1a").append(retryCount).toString());
        int result = performDownload(retryCount);
        DownloadItem item = session.getItem();
        switch(result)
        {
        case 1:
            DownService.log(service, (new StringBuilder(String.valueOf(session.getIndex()))).append(" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u4e0b\u8f7d\u5143\u7d20\uff1a").append(item.getId()).append(" \u5b8c\u6210,\u6b63\u5728\u8fdb\u884cmd5\u9a8c\u8bc1...").toString());
            // Result 1 is checked against the server MD5, or against an APK package parse when
            // there is no server value. Either way the record is deleted and the session slot is
            // freed.
            if(verifyFileMd5(item, item.getFile()))
            {
                DownService.log(service, (new StringBuilder(String.valueOf(session.getIndex()))).append(" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u4e0b\u8f7d\u5143\u7d20\uff1a").append(item.getId()).append(" \u5b8c\u6210\uff0c\u9a8c\u8bc1\u6210\u529f").toString());
                service.recordStore.delete(item.getId());
                session.setItem(null);
                session.setRunning(false);
                if(service.listener != null)
                    service.listener.onFinished(item);
            } else
            {
                service.recordStore.delete(item.getId());
                DownService.log(service, (new StringBuilder(String.valueOf(session.getIndex()))).append(" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u4e0b\u8f7d\u5143\u7d20\uff1a").append(item.getId()).append(" \u5b8c\u6210\uff0cmd5\u9a8c\u8bc1\u5931\u8d25").toString());
                session.setItem(null);
                session.setRunning(false);
                if(service.listener != null)
                {
                    // The error type 2 is set inside the listener check, right before onFailed
                    // receives it.
                    item.setErrorType(2);
                    service.listener.onFailed(item, item.getErrorType());
                }
            }
            break;

        // On pause the listener receives state 7. The record-store entry is not deleted here, so
        // the saved positions survive.
        case 4:
            session.setRunning(false);
            if(service.listener != null)
                service.listener.onSessionStateChanged(session, 7);
            session.setItem(null);
            break;

        // Result 6 means the local file was already verified in performDownload, so no further MD5
        // check is made.
        case 6:
            service.recordStore.delete(item.getId());
            session.setItem(null);
            session.setRunning(false);
            DownService.log(service, (new StringBuilder(String.valueOf(session.getIndex()))).append(" \u53f7\u4e0b\u8f7d\u7a7a\u95f4\uff0c\u4e0b\u8f7d\u5143\u7d20\uff1a").append(item.getId()).append(" \u5b8c\u6210\uff0c\u9a8c\u8bc1\u6210\u529f").toString());
            if(service.listener != null)
                service.listener.onFinished(item);
            break;

        // Results 2 and 0 come here. With a network available, attempts 0 to 3 run, which is four
        // performDownload calls in total; after that the failure goes to the listener and an
        // ErrorNotifier is posted on the service handler.
        default:
            if(NetUtil.isNetworkAvailable(service))
            {
                retryCount++;
                String message = (new StringBuilder("\u4e0b\u8f7d\u9519\u8bef\u7c7b\u4e3a\uff1a")).append(session.getItem().getErrorType()).append(" \u91cd\u590d\u4e0b\u8f7d\u6b21\u6570\u4e3a: ").append(retryCount).append("  \u8d44\u6e90id\uff1a ").append(session.getItem().getId()).toString();
                DownService.log(service, message);
                if(retryCount < 4)
                {
                    handleResult();
                } else
                {
                    session.setItem(null);
                    session.setRunning(false);
                    if(service.listener != null)
                        service.listener.onFailed(item, item.getErrorType());
                    service.handler.post(new ErrorNotifier(this, message));
                    DownService.log(service, message);
                }
            } else
            {
                // Without a network, retryCount is left unchanged, so the attempt number and
                // mirror offset stay the same. The method waits 3 seconds and tries again up to 99
                // more times.
                failCount++;
                try
                {
                    Thread.sleep(3000L);
                }
                catch(InterruptedException interruptedexception) { }
                if(failCount < 100)
                {
                    handleResult();
                } else
                {
                    session.setItem(null);
                    session.setRunning(false);
                    if(service.listener != null)
                        service.listener.onFailed(item, item.getErrorType());
                }
            }
            break;
        }
    }

    private void fetchServerMd5(DownloadItem item, String url)
    {
        String md5 = (String)serverMd5s.get(item.getId());
        DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append(":  \u83b7\u53d6\u670d\u52a1\u7aefmd5").toString());
        // A background Md5FetchTask is started only when no non-empty MD5 is cached for this item.
        if(md5 == null || md5.equals(""))
        {
            service.executor.execute(new Md5FetchTask(this, item, url));
            return;
        } else
        {
            DownService.log(service, "md5 \u5df2\u7ecf\u6709\u4e86,\u522b\u5728\u627e\u89c1\u54e5\u4e86");
            return;
        }
    }

    /**
     * Ranks workers by getLoadedSize. The fastest worker's source is stored under "url", and any
     * worker below 60% of the fastest that uses a different source is stopped so the polling loop
     * can restart it.
     */
    private void rebalanceWorkers(WorkerSlot slots[], Map map)
    {
        RangeDownloader downloaders[] = new RangeDownloader[slots.length];
        for(int index = 0; index < slots.length; index++)
            downloaders[index] = slots[index].getDownloader();

        long loaded[] = new long[downloaders.length];
        for(int index = 0; index < downloaders.length; index++)
            loaded[index] = downloaders[index].getLoadedSize();

        long fastest[] = findFastestWorker(loaded);
        DownService.log(service, (new StringBuilder(String.valueOf(fastest[1]))).append(" \u53f7\u4e0b\u8f7d\u6700\u5feb\uff0c\u4e0b\u8f7d\u6570\u636e\u4e3a\uff1a").append(fastest[0]).append("  \u6570\u636e\u6e90\uff1a").append(slots[(int)fastest[1]].getDownloader().getUrl()).toString());
        int fastestIndex = (int)fastest[1];
        map.put("url", downloaders[fastestIndex].getUrl().toString());
        // For example, if the fastest worker has loaded 1000, a worker at 500 is below the limit
        // of 600 and is stopped, while one at 700 keeps running. If every worker has loaded 0,
        // none is stopped.
        for(int index = 0; index < loaded.length; index++)
            if(fastest[0] * 0.6D > loaded[index])
            {
                if(!downloaders[index].getUrl().toString().equals(downloaders[fastestIndex].getUrl().toString()))
                {
                    downloaders[index].setCancelled(true);
                    downloaders[index].setStopped(true);
                    DownService.log(service, (new StringBuilder(String.valueOf(index))).append(" \u53f7\uff0c\u4e0b\u8f7d\u901f\u5ea6\u4e0d\u53ca\u683c\uff0c\u6682\u505c").toString());
                } else
                {
                    DownService.log(service, (new StringBuilder(String.valueOf(index))).append("\u867d\u7136\u4e0b\u8f7d\u4e0d\u53ca\u683c,\u4f46\u5df2\u7ecf\u4f7f\u7528\u9ad8\u901f\u5730\u5740\uff0c\u65e0\u9700\u6682\u505c\u91cd\u542f\n").toString());
                }
            } else
            {
                DownService.log(service, (new StringBuilder(String.valueOf(fastestIndex))).append(" \u53f7\u7ebf\u7a0b\u5df2\u7ecf\u5b8c\u6210\u4efb\u52a1\uff0c ").append(index).append("\u53f7\u7ebf\u7a0b\u4e0b\u8f7d\u901f\u5ea6\u53ca\u683c\uff0c\u65e0\u9700\u8f6c\u7528\u5730\u5740 \n").toString());
            }

    }

    /**
     * The file's MD5 is lowercased before being compared with the server value as stored. Both
     * values are saved on the item whatever the outcome.
     */
    private boolean verifyFileMd5(DownloadItem item, File file)
    {
        String serverMd5 = (String)serverMd5s.get(item.getId());
        String fileMd5 = Md5Util.getFileMd5(file.getAbsolutePath());
        item.setFileMd5(fileMd5);
        item.setServerMd5(serverMd5);
        DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append(": serverMd5 = ").append(serverMd5).append("\n").append("fileMd5 = ").append(fileMd5).toString());
        if(serverMd5 == null || fileMd5 == null || !fileMd5.toLowerCase().equals(serverMd5))
        {
            DownService.log(service, (new StringBuilder("\u8be5\u6587\u4ef6\uff1a")).append(file.getAbsolutePath()).append("\n,\u65e0\u6cd5\u83b7\u53d6\u670d\u52a1\u7aef\uff0cmd5\u503c\u4ec5\u505a\u7b80\u5355 apk\u9a8c\u8bc1").toString());
            // The APK fallback is used only when there is no server MD5 at all. A real mismatch
            // with the server value always fails.
            if(serverMd5 == null && item.getExtension().equals(".apk"))
                return verifyApkPackage(file);
            else
                return false;
        } else
        {
            return true;
        }
    }

    private boolean verifyApkPackage(File file)
    {
        try
        {
            // PackageManager.getPackageArchiveInfo returns null when Android cannot parse the file
            // as a package. Any exception is logged and counts as a failure.
            if(service.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES) != null)
                return true;
        }
        catch(Exception exception)
        {
            DownService.logError(service, exception);
        }
        return false;
    }

    // Returns {largest value, its index}
    private long[] findFastestWorker(long loaded[])
    {
        // Starts from {0, 0}, so if all values are zero the result is worker 0. On ties the first
        // worker with the largest value is kept.
        long fastest[] = new long[2];
        for(int index = 0; index < loaded.length; index++)
            if(fastest[0] < loaded[index])
            {
                fastest[0] = loaded[index];
                fastest[1] = index;
            }

        return fastest;
    }

    private String[] buildMirrorUrls(String url)
    {
        // URLs of this kind get no alternative hosts; the URL itself is the only source.
        if(isApkEggUrl(url))
            return (new String[] {
                url
            });
        String hosts[] = service.mirrorHosts;
        String urls[] = new String[hosts.length];
        String filePath = url.substring(url.indexOf("/", 10), url.length());
        int currentIndex = 0;
        for(int index = 0; index < urls.length; index++)
        {
            urls[index] = (new StringBuilder(String.valueOf(hosts[index].trim()))).append(filePath).toString();
            // If the original URL matches none of the generated ones, currentIndex stays 0 and the
            // list is returned unchanged.
            if(urls[index].equals(url))
                currentIndex = index;
        }

        // the original url goes first
        if(currentIndex != 0)
        {
            String swap = urls[currentIndex];
            urls[currentIndex] = urls[0];
            urls[0] = swap;
        }
        return urls;
    }

    /**
     * Picks 1 worker under 1 MB, 3 workers for 1–8 MB and 5 workers from 9 MB up, using whole
     * megabytes. For example, 5,242,880 bytes is 5 MB and gets 3 workers.
     */
    private int chooseThreadCount(int length)
    {
        int threads = 1;
        int megabytes = length / 1024 / 1024;
        if(1 <= megabytes)
        {
            if(9 > megabytes)
                threads = 3;
            else
            if(9 <= megabytes)
                threads = 5;
        }
        return threads;
    }

    /**
     * Sends the item id and URL to the MD5 service. Only an exception causes a new try, up to 5 in
     * total; any parsed reply with status 1 caches the hash and returns true, any other status
     * caches null and returns false.
     */
    final boolean requestServerMd5(DownloadItem item, String url)
    {
        boolean found = true;
        int attempts = 0;
        while(attempts < 5)
        {
            try
            {
                String keys[] = {
                    "id", "url"
                };
                String values[] = {
                    item.getId(), url
                };
                String response = ServerApi.getInstance().request("https://files.example/md5.php", keys, values);
                JSONObject jsonobject = new JSONObject(response);
                DownService.log(service, (new StringBuilder(String.valueOf(item.getId()))).append(":  \u83b7\u53d6\u670d\u52a1\u7aefmd5,\u7ed3\u679c\uff1a").append(response).toString());
                if(jsonobject.getInt("status") == 1)
                {
                    String md5 = jsonobject.getJSONObject("data").getString("md5");
                    serverMd5s.put(item.getId(), md5);
                } else
                {
                    serverMd5s.put(item.getId(), null);
                    found = false;
                }
            }
            catch(Exception exception)
            {
                DownService.logError(service, exception);
                attempts++;
                continue;
            }
            return found;
        }
        return false;
    }

    private boolean isApkEggUrl(String url)
    {
        if(url.indexOf("apkegg") == 7)
        {
            DownService.log(service, (new StringBuilder("\u4e0b\u8f7d\u5730\u5740\u7c7b\u578b\u4e3a \uff08\u91d1\u86cb\uff09\uff1a ")).append(url).toString());
            return true;
        } else
        {
            DownService.log(service, (new StringBuilder("\u4e0b\u8f7d\u5730\u5740\u7c7b\u578b\u4e3a \uff08\u6b63\u5e38\u8d44\u6e90\uff09\uff1a ")).append(url).toString());
            return false;
        }
    }

    /**
     * If the item's start mode is not 0, onSessionStart is sent first. A session that is already
     * paused reports state 7 and frees its slot without downloading; otherwise handleResult runs
     * and the session is marked not running when it returns.
     */
    @Override
    public void run()
    {
        if(session.getItem().getStartMode() != 0 && service.listener != null)
            service.listener.onSessionStart(session);
        if(session.isPaused())
        {
            if(service.listener != null)
                service.listener.onSessionStateChanged(session, 7);
            session.setRunning(false);
            session.setItem(null);
        } else
        {
            handleResult();
            session.setRunning(false);
        }
    }
}
