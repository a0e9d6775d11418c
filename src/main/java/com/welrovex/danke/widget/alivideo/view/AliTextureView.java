/*
 * Wraps the TextureView's SurfaceTexture in a Surface and passes that Surface to the player's
 * callback for creation, resize, destruction and each new frame. The Surface is kept in a field,
 * because the later callbacks give only the texture. Measuring uses the shared fit, and
 * getSnapshot reads back the current picture. It has no GL pipeline, so the GL settings calls and
 * startRender do nothing.
 */
package com.welrovex.danke.widget.alivideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.widget.alivideo.VideoRenderController;
import com.welrovex.danke.widget.alivideo.base.GlRenderer;
import com.welrovex.danke.widget.alivideo.listener.RenderConfig;
import com.welrovex.danke.widget.alivideo.listener.RenderViewAdapter;
import com.welrovex.danke.widget.alivideo.render.ViewSettings;

/**
 * Render view on a TextureView: wraps its texture in a Surface for the player, and can read the
 * picture back as a snapshot.
 */
public class AliTextureView extends TextureView implements TextureView.SurfaceTextureListener, RenderViewAdapter {
    /**
     * Null when the view is built from the constructors, so measuring uses the offered size.
     */
    private RenderConfig renderConfig;
    private ViewSettings.SurfaceCallback surfaceCallback;
    /**
     * Made when the texture becomes available; resize, destroy and update events all pass this
     * same object.
     */
    private Surface surface;

    public AliTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public AliTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public static AliTextureView createRenderView(Context context, ViewGroup parent, int index, RenderConfig config, ViewSettings.SurfaceCallback callback) {
        // Clears the parent first, so it never holds more than this one render view.
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }
        AliTextureView view = new AliTextureView(context);
        view.renderConfig = config;
        view.surfaceCallback = callback;
        VideoRenderController.addToGroup(parent, view);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = ViewSettings.measure(widthMeasureSpec, heightMeasureSpec, renderConfig);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A new Surface is made each time the texture becomes available, such as after the view is
        // attached again.
        surface = new Surface(texture);
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceAvailable(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (surfaceCallback != null) {
            // Passes the kept Surface, not the texture in the event.
            surfaceCallback.onSurfaceSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceDestroyed(surface);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself once this method
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Called for every frame drawn into the texture, so this runs often.
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceUpdated(surface);
        }
    }

    @Override
    public View getRenderView() {
        return this;
    }

    @Override
    public Bitmap getSnapshot() {
        // Copies the current picture at the view's size; TextureView returns null when its texture
        // is not available.
        return getBitmap();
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
