/*
 * Mutable record of one download, passed from the client to DownService, its task and the
 * DownloadListener callbacks. The caller fills in id, url, save directory, file name, extension
 * and start mode, and the download fills in sizes, state, error type, the saved File and the md5
 * values. Every field is read and written only through its getter and setter.
 */
package com.pelvodex.bean;

import java.io.File;

public class DownloadItem
{

    /**
     * Key of the item wherever it is looked up: RecordStore rows, DownService.pause and the
     * listener's result maps. Two items with the same id therefore share kept positions.
     */
    private String id;
    private String url;
    private String saveDir;
    private String fileName;
    private String extension;
    private int startMode;
    /**
     * RangeDownloader reads this after a range's stream ends, to accept the last range as
     * finished.
     */
    private long totalSize;
    private long downloadedSize;
    private int speed;
    private int state;
    private int errorType;
    private File file;
    private String fileMd5;
    private String serverMd5;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getSaveDir()
    {
        return saveDir;
    }

    public void setSaveDir(String saveDir)
    {
        this.saveDir = saveDir;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    // with its dot, ".apk"
    public String getExtension()
    {
        return extension;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public int getStartMode()
    {
        return startMode;
    }

    public void setStartMode(int startMode)
    {
        this.startMode = startMode;
    }

    public long getTotalSize()
    {
        return totalSize;
    }

    public void setTotalSize(long totalSize)
    {
        this.totalSize = totalSize;
    }

    public void setDownloadedSize(long downloadedSize)
    {
        this.downloadedSize = downloadedSize;
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    // 1 finished
    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getErrorType()
    {
        return errorType;
    }

    public void setErrorType(int errorType)
    {
        this.errorType = errorType;
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public String getFileMd5()
    {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5)
    {
        this.fileMd5 = fileMd5;
    }

    public void setServerMd5(String serverMd5)
    {
        this.serverMd5 = serverMd5;
    }
}
