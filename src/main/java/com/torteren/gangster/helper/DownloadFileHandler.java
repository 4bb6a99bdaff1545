package com.torteren.gangster.helper;

import java.io.File;

/**
 * Completion and error callbacks come from a background thread; progress comes on the UI thread.
 */
public abstract class DownloadFileHandler {
  
  public abstract void onFileDownloaded(File theFile, String originalURL);
  public abstract void onFileProgressUpdate(int percentDownloaded);
  public abstract void onError(String errorMessage);

}
