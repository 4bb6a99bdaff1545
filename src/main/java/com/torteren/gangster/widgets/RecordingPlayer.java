/*
 * Wraps one MediaPlayer to play recorded files and reports progress to a PlaybackHandler. playFile
 * resets the player, loads the file through its descriptor and prepares it synchronously. play and
 * pause then notify the handler and start or stop a loop that calls playbackUpdate about every 33
 * ms while audio plays. Reaching the end marks playback finished and pauses it. destroy releases
 * the player, and the next playFile creates a new one.
 */
package com.torteren.gangster.widgets;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/* Class to handle the playback of recordings and the current playback state.
    This class just handles the hardware playback and handling the media player. 
    You need to provide a PlaybackHandler which represents the UI display for 
    the recording.
 */
public class RecordingPlayer {
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean playbackComplete;
    public String playingFilePath;
    public File playingFile;
    public PlaybackHandler handler;
    private Handler updateHandler;

    public RecordingPlayer(PlaybackHandler handler) {
        this.handler = handler;
    }

    public int getAudioDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * False only after destroy, until playFile creates a new player.
     */
    public boolean mediaPlayerReady() {
        return (mediaPlayer != null);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isFinished() {
        return playbackComplete;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public void destroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void playFile(File playFile) throws IOException {
        try {
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();

            // reset returns a reused player to the idle state that setDataSource needs.
            mediaPlayer.reset();
            // The path is recorded before loading, so it is set even when loading then throws.
            playingFilePath = playFile.getAbsolutePath();

            FileInputStream is = new FileInputStream(playFile);
            FileDescriptor fd = is.getFD();
            try {
                mediaPlayer.setDataSource(fd);
            } finally {
                // The player keeps its own copy of the descriptor.
                is.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion sets the flag first, and pause then notifies the handler and
                    // stops the updates. A later play clears the flag again.
                    playbackComplete = true;
                    pause();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    play();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void play() {
        playbackComplete = false;
        mediaPlayer.start();
        if (handler != null) {
            handler.playbackBegan();
            startUpdates();
        }
    }

    public void pause() {
        mediaPlayer.pause();
        if (handler != null) {
            handler.playbackPaused();
            stopUpdates();
        }
    }

    /**
     * Unlike pause, this makes no handler callback; only the update loop stops.
     */
    public void stop() {
        mediaPlayer.stop();
        if (handler != null)
            stopUpdates();
    }

    public void startUpdates() {
        // Clearing pending callbacks keeps a single loop running. The Handler binds to the thread
        // that first calls this, and that thread needs a Looper.
        if (updateHandler != null)
            updateHandler.removeCallbacksAndMessages(null);
        else
            updateHandler = new Handler();

        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop reposts itself only while audio plays, but it still calls
                // playbackUpdate once after playback stops, so the display gets the final
                // position.
                if ((mediaPlayer != null) && mediaPlayer.isPlaying())
                    updateHandler.postDelayed(this, 33);
                handler.playbackUpdate();
            }
        });
    }

    public void stopUpdates() {
        if (updateHandler != null)
            updateHandler.removeCallbacksAndMessages(null);
    }

    public interface PlaybackHandler {
        public abstract void playbackBegan();
        public abstract void playbackPaused();
        public abstract void playbackUpdate();
    }
}
