/*
 * Callbacks that VersionUpdate makes while checking for a new version and downloading it.
 */
package com.lanrinex.tdzmclient.update;

/**
 * What VersionUpdate reports. All methods are called on VersionUpdate's own thread.
 */
public interface VersionUpdateListener {
    /**
     * @return whether to install the resources and download the new version
     */
    boolean onFoundNewVersion(String version, String releaseDate);

    void onDownloadStart(String url, long totalSize);

    void onDownloadProgress(String url, long downloadSize, long totalSize);

    /**
     * filePath is the downloaded package on disk; MainActivity passes it to
     * VersionUpdate.installAPK.
     */
    void onDownloadComplete(String url, String filePath);
}
