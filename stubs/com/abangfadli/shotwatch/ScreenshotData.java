// Stand-in for the ShotWatch library's screenshot record (not served by a registry here).
package com.abangfadli.shotwatch;

public class ScreenshotData {
    private final long id;
    private final String fileName;
    private final String path;

    public ScreenshotData(long id, String fileName, String path) {
        this.id = id;
        this.fileName = fileName;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }
}
