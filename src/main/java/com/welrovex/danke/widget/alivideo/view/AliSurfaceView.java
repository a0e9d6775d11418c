/*
 * Passes the holder's surface events on to the player's callback, which runs on the main thread.
 * Measuring uses the shared fit so the picture keeps the video's shape. It has no GL pipeline, so
 * the GL settings calls and startRender do nothing. createRenderView is the only place that sets
 * renderConfig and surfaceCallback.
 */
package com.welrovex.danke.widget.alivideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.widget.alivideo.VideoRenderController;
import com.welrovex.danke.widget.alivideo.base.GlRenderer;
import com.welrovex.danke.widget.alivideo.listener.RenderConfig;
import com.welrovex.danke.widget.alivideo.listener.RenderViewAdapter;
import com.welrovex.danke.widget.alivideo.render.ViewSettings;

/**
 * Render view on a SurfaceView: hands its holder's surface to the player through the callback.
 * A SurfaceView's picture cannot be read back, so there is no snapshot.
 */
public class AliSurfaceView extends SurfaceView implements SurfaceHolder.Callback, RenderViewAdapter {
    /**
     * Null when the view is built from the constructors, and measuring then uses the full offered
     * size.
     */
    private RenderConfig renderConfig;
    /**
     * Null unless createRenderView set it; surface events are then dropped.
     */
    private ViewSettings.SurfaceCallback surfaceCallback;

    public AliSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public AliSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public static AliSurfaceView createRenderView(Context context, ViewGroup parent, int index, RenderConfig config, ViewSettings.SurfaceCallback callback) {
        // Clears the parent first, so it never holds more than this one render view.
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }
        AliSurfaceView view = new AliSurfaceView(context);
        view.renderConfig = config;
        view.surfaceCallback = callback;
        VideoRenderController.addToGroup(parent, view);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is recomputed only when a layout pass runs; a change in video size takes
        // effect after the next layout.
        int[] size = ViewSettings.measure(widthMeasureSpec, heightMeasureSpec, renderConfig);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (surfaceCallback != null) {
            // The Surface comes from the holder; this view keeps no reference to it.
            surfaceCallback.onSurfaceAvailable(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceSizeChanged(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (surfaceCallback != null) {
            // The player is told while the surface is still valid; it becomes invalid once this
            // method returns.
            surfaceCallback.onSurfaceDestroyed(holder.getSurface());
        }
    }

    @Override
    public View getRenderView() {
        return this;
    }

    @Override
    public Bitmap getSnapshot() {
        // Always null: a SurfaceView's picture cannot be read back.
        return null;
    }

    @Override
    public void startRender() {
    }

    @Override
    public void setRenderMode(int renderMode) {
    }

    @Override
    public void setGLRenderer(GlRenderer renderer) {
    }

    @Override
    public void setGLMVPMatrix(float[] matrix) {
    }

    @Override
    public void setGLEffectFilter(AliVideoGLView.GlEffectFilter filter) {
    }
}
