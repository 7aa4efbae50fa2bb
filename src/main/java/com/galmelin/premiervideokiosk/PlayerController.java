/*
 * Sends playback calls to one of two interchangeable player views. useVideoViews or
 * useTextureViews chooses either a pair of StretchedVideoView or a pair of
 * StretchedTextureVideoView. Each method forwards to the current video view if one is set,
 * otherwise to the current texture view, and does nothing or returns 0, false or null when neither
 * is set. swapViews switches the current view between the two members of the active pair.
 */
package com.galmelin.premiervideokiosk;

import android.util.Log;
import android.view.View;
import android.widget.MediaController;

import app.kiosk.OverlayMediaController;

public class PlayerController
{
    /**
     * Each family has a current reference plus its first (backup) and second (spare) views. The
     * first and second stay fixed until the next use call, while the current one moves between
     * them.
     */
    private StretchedVideoView          videoView;
    private StretchedVideoView          spareVideoView;
    private StretchedVideoView          backupVideoView;
    private StretchedTextureVideoView   textureView;
    private StretchedTextureVideoView   spareTextureView;
    private StretchedTextureVideoView   backupTextureView;

    int getCurrentPosition()
    {
        // Returns 0 when no view is set; getDuration uses the same fallback.
        int _result = 0;

        if (videoView != null)
            _result = videoView.getCurrentPosition();
        else if (textureView != null)
            _result = textureView.getCurrentPosition();

        return _result;
    }

    int getDuration()
    {
        int _result = 0;

        if (videoView != null)
            _result = videoView.getDuration();
        else if (textureView != null)
            _result = textureView.getDuration();

        return _result;
    }

    public View getCurrentView()
    {
        View        _view = null;

        if (videoView != null)
            _view = videoView;
        else if (textureView != null)
            _view = textureView;

        return _view;
    }

    boolean isPlaying()
    {
        boolean     _playing = false;

        if (videoView != null)
            _playing = videoView.isPlaying();
        else if (textureView != null)
            _playing = textureView.isPlaying();

        return(_playing);
    }

    void pause()
    {
        if (videoView != null)
            videoView.pause();
        else if (textureView != null)
            textureView.pause();
    }

    void seekTo(int a_where)
    {
        if (videoView != null)
            videoView.seekTo(a_where);
        else if (textureView != null)
            textureView.seekTo(a_where);
    }

    void setMediaController(MediaController a_controller)
    {
        if (videoView != null)
            videoView.setMediaController(a_controller);
        else if (textureView != null)
            textureView.setMediaController(a_controller);
    }

    void bindMediaPlayer(OverlayMediaController a_overlayController)
    {
        if (videoView != null)
            a_overlayController.setMediaPlayer(videoView);
        else if (textureView != null)
            a_overlayController.setMediaPlayer(textureView);
    }

    void useTextureViews(StretchedTextureVideoView a_first, StretchedTextureVideoView a_second)
    {
        textureView = a_first;
        backupTextureView = a_first;
        spareTextureView = a_second;
        // Clearing the other family keeps the forwarding methods, which test videoView first,
        // pointed at the texture views.
        videoView = backupVideoView = spareVideoView = null;
    }

    void useVideoViews(StretchedVideoView a_first, StretchedVideoView a_second)
    {
        videoView = a_first;
        backupVideoView = a_first;
        spareVideoView = a_second;
        textureView = backupTextureView = spareTextureView = null;
    }

    void setVideoPath(String a_path)
    {
        // A null path is only logged under the "PlaybackErrors" tag, and no view is touched.
        if (a_path == null)
            Log.i("PlaybackErrors", "setVideoPath(String a_path) =  null");
        else if (videoView != null)
            videoView.setVideoPath(a_path);
        else if (textureView != null)
            textureView.setVideoPath(a_path);
    }

    public void start()
    {
        if (videoView != null)
            videoView.start();
        else if (textureView != null)
            textureView.start();
    }

    /**
     * True calls stopPlayback; false only pauses, so start() can resume from the same position.
     */
    void stop(Boolean a_blackFirst)
    {
        if (videoView != null)
        {
            if (a_blackFirst)
                videoView.stopPlayback();
            else
                videoView.pause();
        }
        else if (textureView != null)
        {
            if (a_blackFirst)
                textureView.stopPlayback();
            else
                textureView.pause();
        }
    }

    /**
     * Identity checks decide the flip: if the current view is the first one it becomes the second,
     * otherwise it becomes the first. The unused family has all three fields null, so null == null
     * sends it to its null spare and it stays null.
     */
    void swapViews()
    {
        if (videoView == backupVideoView)
            videoView = spareVideoView;
        else
            videoView = backupVideoView;

        if (textureView == backupTextureView)
            textureView = spareTextureView;
        else
            textureView = backupTextureView;
    }
}
