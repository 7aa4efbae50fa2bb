/*
 * Keeps playback state that does not depend on when the surface appears: path, prepared and
 * startWhenPrepared decide, in the surface callbacks and the player's listeners, when a player is
 * opened, started or released. A start() made before preparation is remembered and carried out in
 * the prepared listener; pause, completion, errors and loss of the surface cancel it. The prepared
 * and size listeners fill videoWidth and videoHeight, which onMeasure uses to fit the view. The
 * caller's listeners are called from the player's own listeners.
 */
package player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Plays one video file through a MediaPlayer, much like VideoView. Despite the name it draws on a
 * SurfaceView, not a TextureView. The player is opened once the surface exists and is released when
 * the surface is destroyed or stopPlayback is called.
 */
public class TexturePlayerBase extends SurfaceView implements MediaController.MediaPlayerControl {

    /**
     * Null whenever no video is open. Control methods check prepared before they use it, except
     * getAudioSessionId, which checks for null.
     */
    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private String path;
    /**
     * True only from the prepared callback until the next error or release, so it guards every
     * call that needs a prepared player.
     */
    private boolean prepared = false;
    /**
     * Set by start() and cleared by pause, completion, error, stopPlayback and loss of the
     * surface.
     */
    private boolean startWhenPrepared = false;
    private int videoWidth = 0;
    private int videoHeight = 0;

    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;

    public TexturePlayerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // A path set before the surface existed is opened here. The player == null check
                // keeps a running player from being replaced.
                if (path != null && player == null) openVideo();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player has nowhere to draw once the surface is gone, so it is released. The
                // path is kept, so a new surface reopens the same video, but a pending start is
                // dropped.
                surfaceHolder = null;
                startWhenPrepared = false;
                release();
            }
        });
    }

    /**
     * Replaces the current video. A start() requested earlier still applies once it is prepared.
     */
    public void setVideoPath(String path) {
        this.path = path;
        // Zeroed sizes make onMeasure use the default measurement until the new video reports its
        // size.
        videoWidth = videoHeight = 0;
        release();
        // Without a surface, the open waits for surfaceCreated.
        if (surfaceHolder != null) openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Failures to open are reported to the error listener with MEDIA_ERROR_UNKNOWN.
     */
    private void openVideo() {
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(p -> {
            prepared = true;
            videoWidth = p.getVideoWidth();
            videoHeight = p.getVideoHeight();
            if (preparedListener != null) preparedListener.onPrepared(p);
            // The player == p check starts only the player this view holds now, not one replaced
            // meanwhile by setVideoPath.
            if (startWhenPrepared && player == p) p.start();
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            if (width > 0 && height > 0) {
                // setFixedSize matches the surface buffer to the video, and requestLayout runs
                // onMeasure again with the new size.
                getHolder().setFixedSize(width, height);
                requestLayout();
            }
        });
        mp.setOnCompletionListener(p -> {
            startWhenPrepared = false;
            if (completionListener != null) completionListener.onCompletion(p);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            // With no error listener the error still counts as handled, so completion is never
            // reported after an error.
            prepared = false;
            startWhenPrepared = false;
            // Returning true keeps MediaPlayer from also calling the completion listener.
            return errorListener == null || errorListener.onError(p, what, extra);
        });
        try {
            mp.setDataSource(path);
            mp.setDisplay(surfaceHolder);
            mp.setScreenOnWhilePlaying(true);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            startWhenPrepared = false;
            if (errorListener != null) {
                errorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            // The listener may already have opened the next video.
            if (player == mp) release();
        }
    }

    private void release() {
        if (player != null) {
            // reset runs before release, and the field is then cleared so no method reaches a
            // released player.
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Releases the player; the path is forgotten, so a new surface does not reopen it.
     */
    public void stopPlayback() {
        path = null;
        startWhenPrepared = false;
        release();
    }

    public void setMediaController(MediaController controller) {
        if (controller == null) return;
        controller.setMediaPlayer(this);
        // The controller anchors to the parent view when there is one, otherwise to this view.
        controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) { errorListener = l; }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { preparedListener = l; }

    /**
     * Fits the video's aspect ratio inside the offered size once the video size is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Cross products compare the aspect ratios without dividing. For a 1920x1080 video offered
        // 1000x1000, 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562 and the view
        // measures 1000x562.
        if (videoWidth * height > width * videoHeight) {
            height = width * videoHeight / videoWidth;
        } else if (videoWidth * height < width * videoHeight) {
            width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void start() {
        // Before preparation this only records the request, which the prepared listener carries
        // out.
        if (prepared) player.start();
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (prepared && player.isPlaying()) player.pause();
        startWhenPrepared = false;
    }

    @Override
    public boolean isPlaying() { return prepared && player.isPlaying(); }

    /** -1 until prepared, as in VideoView. */
    @Override
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    @Override
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }

    /** Ignored until prepared. */
    @Override
    public void seekTo(int msec) { if (prepared) player.seekTo(msec); }

    @Override
    public int getBufferPercentage() { return 0; }

    @Override
    public boolean canPause() { return true; }

    @Override
    public boolean canSeekBackward() { return true; }

    @Override
    public boolean canSeekForward() { return true; }

    @Override
    public int getAudioSessionId() { return player != null ? player.getAudioSessionId() : 0; }
}
