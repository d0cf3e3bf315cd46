package com.eldanix.englishfree;

/**
 * A running transfer of FileDownloader: it can be aborted and reports its progress.
 */
public class DownloadTask {
    private final FileDownloader downloader;
    private final String uri;
    /**
     * Volatile so that setting it from another thread stops the copy loop in downloadToFile.
     */
    volatile boolean aborted;

    public DownloadTask(FileDownloader downloader, String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }

    void reportProgress(long progressBytes, long totalBytes) {
        downloader.broadcastProgress(uri, progressBytes, totalBytes);
    }
}
