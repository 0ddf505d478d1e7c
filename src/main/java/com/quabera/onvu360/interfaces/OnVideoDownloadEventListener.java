/*
 * One callback reporting whether a download succeeded, with the download and its camera.
 */
package com.quabera.onvu360.interfaces;

import com.quabera.onvu360.client.VideoDownload;
import com.quabera.onvu360.model.EvoCamera;

public interface OnVideoDownloadEventListener {
    void downloadComplete(boolean success, VideoDownload download, EvoCamera camera);
}
