package com.torteren.gangster.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, File> {

  private File outputFile;
  private String url;
  private DownloadFileHandler handler;

  public DownloadFile(File output, String fromurl, DownloadFileHandler downloadHandler){
    this.outputFile = output;
    this.url = fromurl;
    this.handler = downloadHandler;
  }
  
  @Override
  protected File doInBackground(String... params) {
      
    InputStream input = null;
    FileOutputStream output = null;

    int count;
    
    try {
      // If the file already exists, this does nothing, and the FileOutputStream below empties it.
      this.outputFile.createNewFile();
      
      output = new FileOutputStream(this.outputFile);

      Log.d("Downloading file", "Downloading...");
      
      URL downloadURL = new URL(url);
      URLConnection downloadConnection = downloadURL.openConnection();
      
      // this will be useful to display download percentage
      // might be -1: server did not report the length
      int lengthOfFile = downloadConnection.getContentLength();
      input = new BufferedInputStream(downloadURL.openStream());
      OutputStream writeStream = new BufferedOutputStream(output);
      
      byte data[] = new byte[1024];
      long total = 0;
      
      // read returns -1 only at the end of the stream, so a read of 0 bytes just loops again.
      while ((count = input.read(data, 0, 1024)) >= 0) {
        // writing data to file
        writeStream.write(data, 0, count);

        total += count;
        
        // publishing the progress, when the length is known
        if (lengthOfFile > 0)
          publishProgress((int)((total / (float)lengthOfFile) * 100));
      }
      
      // flushing output
      writeStream.close();

      // closing streams
      input.close();
      
      Log.d("Download", "File download complete");
      
      // Send to handler
      this.handler.onFileDownloaded(this.outputFile, this.url);
      
    } catch (IOException e) {
      e.printStackTrace();
      this.handler.onError(e.getLocalizedMessage());
    } finally {
      // Closes what an error left open; closing twice does nothing.
      try {
        if (input != null) input.close();
        if (output != null) output.close();
      } catch (IOException e) {}
    }
      
    // The file is returned even after an error, so it may be partial or empty.
    return this.outputFile;
        
  }
    
  @Override
  protected void onProgressUpdate(Integer... progress) {
    
    this.handler.onFileProgressUpdate(progress[0]);
  }

}
