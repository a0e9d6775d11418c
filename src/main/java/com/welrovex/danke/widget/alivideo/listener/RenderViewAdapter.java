/*
 * Lets VideoRenderController drive any render view through one interface. Only the GL view acts on
 * the renderer, matrix and filter calls.
 */
package com.welrovex.danke.widget.alivideo.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.welrovex.danke.widget.alivideo.base.GlRenderer;
import com.welrovex.danke.widget.alivideo.view.AliVideoGLView;

/**
 * One render view of VideoRenderController, whichever kind it is. The GL settings apply only to
 * AliVideoGLView; the other kinds ignore them.
 */
public interface RenderViewAdapter {
    View getRenderView();

    /** The picture now shown, or null where the view cannot read it back. */
    Bitmap getSnapshot();

    void startRender();

    /**
     * Render mode for the GL view; the other views do nothing with it.
     */
    void setRenderMode(int renderMode);

    void setGLRenderer(GlRenderer renderer);

    void setGLMVPMatrix(float[] matrix);

    void setGLEffectFilter(AliVideoGLView.GlEffectFilter filter);
}
