/*
 * Holds one RenderViewAdapter, created by createRenderView according to PlayerConfig's render
 * type, and forwards sizing, snapshot and GL settings calls to it. Until createRenderView runs,
 * each forwarding method does nothing or returns 0 or null. The static helpers add a child centred
 * in a RelativeLayout or FrameLayout, sized from PlayerConfig's layout flag.
 */
package com.welrovex.danke.widget.alivideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welrovex.danke.widget.alivideo.listener.RenderConfig;
import com.welrovex.danke.widget.alivideo.listener.RenderViewAdapter;
import com.welrovex.danke.widget.alivideo.render.ViewSettings;
import com.welrovex.danke.widget.alivideo.base.GlRenderer;
import com.welrovex.danke.widget.alivideo.view.AliSurfaceView;
import com.welrovex.danke.widget.alivideo.view.AliTextureView;
import com.welrovex.danke.widget.alivideo.view.AliVideoGLView;

public class VideoRenderController{
    protected RenderViewAdapter renderView;

    /**
     * Only RelativeLayout and FrameLayout parents are handled; with any other parent the child is
     * not added.
     */
    public static void addToGroup(ViewGroup parent,View child){
        int flag=getLayoutSize();
        if(parent instanceof RelativeLayout){
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(flag,flag);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            parent.addView(child,layoutParams);
        }else if(parent instanceof FrameLayout){
            FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(flag,flag);
            layoutParams.gravity= Gravity.CENTER;
            parent.addView(child,layoutParams);
        }
    }

    /**
     * 获取布局属性
     */
    public static int getLayoutSize() {
        // Flag 0 gives MATCH_PARENT and any other value gives WRAP_CONTENT, so with the default 0
        // the child fills its parent in both directions.
        boolean flag = PlayerConfig.getLayoutFlag()== 0?false:true;
        int size = flag?ViewGroup.LayoutParams.WRAP_CONTENT:ViewGroup.LayoutParams.MATCH_PARENT;
        return size;
    }

    public void requestRenderLayout(){
        if(renderView!=null){
            renderView.getRenderView().requestLayout();
        }
    }

    public int getRenderWidth(){
        // Returns 0 before a render view exists, and the view's current width afterwards.
        return renderView!=null?renderView.getRenderView().getWidth():0;
    }

    public int getRenderHeight(){
        return renderView!=null?renderView.getRenderView().getHeight():0;
    }

    public View getRenderView(){
        if(renderView!=null){
            return renderView.getRenderView();
        }
        return null;
    }

    /**
     * The GL filter, matrix, renderer and render mode are passed only for type 2; types 1 and 3
     * ignore them. Each call replaces the held adapter reference.
     */
    public void createRenderView(Context context, ViewGroup parent, int index, RenderConfig config, ViewSettings.SurfaceCallback callback, AliVideoGLView.GlEffectFilter glEffectFilter, float[]gLMVPMatrix, GlRenderer glRenderer, int glRenderMode){
        //1:Surface方式渲染 2:GLSurface方式渲染 其他:SurfaceTexture方式渲染
        if(PlayerConfig.getRenderType()==1){
            renderView= AliSurfaceView.createRenderView(context,parent,index,config,callback);
        }else if(PlayerConfig.getRenderType()==2){
            renderView= AliVideoGLView.createRenderView(context,parent,index,config,callback,glEffectFilter,gLMVPMatrix,glRenderer,glRenderMode);
        }else{
            renderView= AliTextureView.createRenderView(context,parent,index,config,callback);
        }
    }

    /**
     * Returns null when no render view has been created.
     */
    public Bitmap getSnapshot(){
        if(renderView!=null){
            return renderView.getSnapshot();
        }
        return null;
    }

    public void startRender(){
        if(renderView!=null){
            renderView.startRender();
        }
    }

    /**
     * This setter and the GL setters below are dropped silently before createRenderView, so they
     * must be called after it.
     */
    public void setRenderMode(int glRenderMode){
        if(renderView!=null){
            renderView.setRenderMode(glRenderMode);
        }
    }

    public void setGLRenderer(GlRenderer glRenderer){
        if(renderView!=null){
            renderView.setGLRenderer(glRenderer);
        }
    }

    public void setMvpMatrix(float[] gLMVPMatrix){
        if(renderView!=null){
            renderView.setGLMVPMatrix(gLMVPMatrix);
        }
    }

    public void setEffectFilter(AliVideoGLView.GlEffectFilter effectFilter){
        if(renderView!=null){
            renderView.setGLEffectFilter(effectFilter);
        }
    }

}
