/*
 * Shows the picture of video streams. For a video stream a TextureView is added once on top of
 * R.id.main_content and made visible; its surface goes to PlayerManager.setVideoSurface when it
 * becomes available and is taken back (null) when it is destroyed or on clean. Audio streams hide
 * the view, and so does closing the panel; opening it shows the view again for a video stream.
 */
package com.fenvitor.player.library.ui.engine.views.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.managers.media.PlayerManager;
import com.fenvitor.player.library.ui.engine.Util;
import com.fenvitor.playerlibrary.model.Stream;

/**
 * Video surface of the player view.
 */
public class PlayerViewVideoUtil {

    private PlayerView playerView;
    /**
     * Created on the first video stream, then reused.
     */
    private TextureView videoView;
    /**
     * The surface handed to the player, null while none is.
     */
    private Surface surface;

    PlayerViewVideoUtil(PlayerView playerView) {
        this.playerView = playerView;
    }

    void showStream(Stream stream) {
        if (playerView == null)
            return;
        if (stream == null || !Util.isVideo(stream)) {
            if (videoView != null)
                videoView.setVisibility(View.GONE);
            return;
        }
        if (videoView == null)
            addVideoView();
        videoView.setVisibility(View.VISIBLE);
    }

    private void addVideoView() {
        videoView = new TextureView(playerView.getContext());
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                PlayerManager.getInstance().setVideoSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
                releaseSurface();
                // the texture is released by the view
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
            }
        });
        // added last, so it lies over the main component
        ViewGroup mainLayout = playerView.getView().findViewById(R.id.main_content);
        mainLayout.addView(videoView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void releaseSurface() {
        if (surface != null) {
            PlayerManager.getInstance().setVideoSurface(null);
            surface.release();
            surface = null;
        }
    }

    void onPanelOpened() {
        if (playerView != null)
            showStream(playerView.getCurrentStream());
    }

    void onPanelClosed() {
        if (videoView != null)
            videoView.setVisibility(View.GONE);
    }

    void clean() {
        releaseSurface();
        if (videoView != null) {
            videoView.setSurfaceTextureListener(null);
            if (videoView.getParent() instanceof ViewGroup)
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            videoView = null;
        }
        playerView = null;
    }
}
