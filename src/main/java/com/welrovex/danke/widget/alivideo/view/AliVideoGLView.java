/*
 * Hosts video frames on a GLES 2 surface whose drawing is done by a GlRenderer. createRenderView
 * builds the view, configures the renderer (surface callback, effect filter, MVP matrix), attaches
 * it and then sets the render mode. That order matters because the matrix, filter and render-mode
 * setters do nothing until a renderer is attached. The view's size comes from ViewSettings.measure
 * using the RenderConfig it was given. Detaching from the window releases the renderer.
 */
package com.welrovex.danke.widget.alivideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.widget.alivideo.VideoRenderController;
import com.welrovex.danke.widget.alivideo.base.GlRenderer;
import com.welrovex.danke.widget.alivideo.listener.RenderConfig;
import com.welrovex.danke.widget.alivideo.listener.RenderViewAdapter;
import com.welrovex.danke.widget.alivideo.render.ViewSettings;

/**
 * Render view on a GLSurfaceView: a GlRenderer draws the video with a matrix and an effect
 * filter (a fragment shader over the external video texture).
 */
public class AliVideoGLView extends GLSurfaceView implements RenderViewAdapter {
    /** Draws the picture as it is. */
    public static final GlEffectFilter NO_EFFECT = new GlEffectFilter() {
        @Override
        public String getShader(GLSurfaceView view) {
            // A pass-through filter: each fragment takes the texel at its own coordinate, with no
            // change.
            return "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";
        }
    };

    private RenderConfig renderConfig;
    private GlRenderer renderer;

    public AliVideoGLView(Context context) {
        super(context);
        // The GLES 2 context has to be requested before setRenderer is called, so it is set in
        // every constructor.
        setEGLContextClientVersion(2);
    }

    public AliVideoGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    public static AliVideoGLView createRenderView(Context context, ViewGroup parent, int index, RenderConfig config, ViewSettings.SurfaceCallback callback, GlEffectFilter effectFilter, float[] mvpMatrix, GlRenderer glRenderer, int renderMode) {
        // Any existing children are removed, so the new view is the parent's only render view.
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }
        AliVideoGLView view = new AliVideoGLView(context);
        view.renderConfig = config;
        // When no renderer is passed in, a fresh default GlRenderer is used.
        GlRenderer renderer = glRenderer != null ? glRenderer : new GlRenderer();
        renderer.setSurfaceCallback(callback);
        renderer.setEffectFilter(effectFilter);
        renderer.setMVPMatrix(mvpMatrix);
        // The renderer must be attached before the render mode is set: the setRenderMode override
        // ignores the call until a renderer exists, and the framework method relies on the render
        // thread that setRenderer starts.
        view.setGLRenderer(renderer);
        view.setRenderMode(renderMode);
        VideoRenderController.addToGroup(parent, view);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ViewSettings.measure returns the width in size[0] and the height in size[1].
        int[] size = ViewSettings.measure(widthMeasureSpec, heightMeasureSpec, renderConfig);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (renderer != null) {
            renderer.release();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public View getRenderView() {
        return this;
    }

    @Override
    public Bitmap getSnapshot() {
        // Snapshots are not produced here; callers always get null.
        return null;
    }

    @Override
    public void startRender() {
        // Queues one frame; in RENDERMODE_WHEN_DIRTY this is what makes each frame draw.
        requestRender();
    }

    /** RENDERMODE_WHEN_DIRTY (0) or RENDERMODE_CONTINUOUSLY (1); only once a renderer is set. */
    @Override
    public void setRenderMode(int renderMode) {
        if (renderer != null) {
            super.setRenderMode(renderMode);
        }
    }

    /** The first renderer given is kept: a GLSurfaceView takes its renderer once. */
    @Override
    public void setGLRenderer(GlRenderer glRenderer) {
        // A null renderer is also ignored. A second call would otherwise reach setRenderer, which
        // GLSurfaceView rejects after the first renderer.
        if (renderer != null || glRenderer == null) {
            return;
        }
        renderer = glRenderer;
        // The renderer gets its view before setRenderer starts the render thread.
        renderer.setSurfaceView(this);
        setRenderer(renderer);
    }

    @Override
    public void setGLMVPMatrix(float[] matrix) {
        // Until a renderer is attached, the matrix is dropped rather than stored, so it has to be
        // passed again after setGLRenderer.
        if (renderer != null) {
            renderer.setMVPMatrix(matrix);
        }
    }

    @Override
    public void setGLEffectFilter(GlEffectFilter filter) {
        // As with the matrix, a filter set before a renderer is attached is lost.
        if (renderer != null) {
            renderer.setEffectFilter(filter);
        }
    }

    /** A fragment shader over the video texture (samplerExternalOES sTexture, vTextureCoord). */
    public interface GlEffectFilter {
        String getShader(GLSurfaceView view);
    }
}
