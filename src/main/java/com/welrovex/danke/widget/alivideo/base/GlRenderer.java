/*
 * Turns each decoded video frame into one textured quad on a GLSurfaceView. On the GL thread,
 * onSurfaceCreated makes the external texture, wraps it in a SurfaceTexture and a Surface, and
 * posts that Surface to the main thread for the player. The frame-available listener, which may
 * run on another thread, sets a flag and asks the view to render. onDrawFrame then latches the
 * frame, rebuilds the shader program if a filter change or a new context marked it stale, and
 * draws. The frameAvailable flag is the only state shared between threads, and both sides touch it
 * under this object's monitor.
 */
package com.welrovex.danke.widget.alivideo.base;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.welrovex.danke.widget.alivideo.render.ViewSettings;
import com.welrovex.danke.widget.alivideo.view.AliVideoGLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the video through OpenGL: the player decodes into a SurfaceTexture made here, and each
 * frame is drawn as an external texture through the MVP matrix and the effect filter's fragment
 * shader.
 */
public class GlRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Passes the position through uMVPMatrix and maps the texture coordinate through uSTMatrix,
     * the SurfaceTexture's per-frame transform. onDrawFrame looks up these four names as strings,
     * so renaming one here breaks drawing. A filter's fragment shader must read the varying
     * vTextureCoord.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * Five floats per vertex: x, y, z, then u, v. The four corners are in triangle-strip order and
     * cover the whole clip space from -1 to 1. The 20-byte stride and the offset of 3 in
     * onDrawFrame depend on this layout.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    /**
     * A direct buffer in native byte order, as glVertexAttribPointer needs for client-side arrays.
     */
    private final FloatBuffer vertices;
    /**
     * Holds the identity matrix until the first frame is latched; each new frame then overwrites
     * it with getTransformMatrix.
     */
    private final float[] stMatrix = new float[16];
    /**
     * Kept by reference, not copied, so later writes by the caller into the same array show up on
     * the next draw.
     */
    private float[] mvpMatrix = new float[16];
    private AliVideoGLView.GlEffectFilter effectFilter;
    /**
     * Set by a filter change and by a new GL context. It is cleared only on the GL thread, after
     * the program is rebuilt.
     */
    private boolean programDirty = true;
    /**
     * Zero means the last build failed; onDrawFrame then clears to black and draws nothing.
     */
    private int program;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Guarded by this object's monitor: it is set in onFrameAvailable and read and cleared in
     * onDrawFrame.
     */
    private boolean frameAvailable;
    private GLSurfaceView surfaceView;
    private ViewSettings.SurfaceCallback surfaceCallback;
    /**
     * Sends surface events to the main thread, so listeners never run on the GL thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GlRenderer() {
        // Four bytes per float: 20 floats take 80 bytes.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after put so that reads start at the first vertex.
        vertices.put(VERTICES).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setSurfaceCallback(ViewSettings.SurfaceCallback callback) {
        this.surfaceCallback = callback;
    }

    public void setMVPMatrix(float[] matrix) {
        if (matrix != null) {
            // A null matrix is ignored and the previous one stays in use.
            this.mvpMatrix = matrix;
        }
    }

    public void setEffectFilter(AliVideoGLView.GlEffectFilter filter) {
        this.effectFilter = filter;
        // The program is not rebuilt here, because GL calls are valid only on the render thread;
        // the next onDrawFrame rebuilds it.
        programDirty = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The decoder writes into this texture through the Surface; updateTexImage later copies
        // the newest frame into textureId.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // A new GL context drops every earlier program, so the next draw must rebuild one.
        programDirty = true;
        // Reads the surface field when the posted task runs, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceCallback != null) {
                    surfaceCallback.onSurfaceAvailable(surface);
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        // The viewport always spans the whole surface; the MVP matrix decides where the picture
        // sits inside it.
        GLES20.glViewport(0, 0, width, height);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceCallback != null) {
                    surfaceCallback.onSurfaceSizeChanged(surface, width, height);
                }
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Checking and clearing the flag under the same lock as onFrameAvailable means a frame
        // that arrives meanwhile is not lost; at worst it is latched on the next draw.
        synchronized (this) {
            if (frameAvailable) {
                // Must run on the GL thread that owns the texture. It latches only the newest
                // queued frame.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                frameAvailable = false;
            }
        }
        if (programDirty) {
            // With no filter set, the shader of AliVideoGLView.NO_EFFECT is used.
            program = buildProgram(effectFilter != null ? effectFilter.getShader(surfaceView) : AliVideoGLView.NO_EFFECT.getShader(surfaceView));
            programDirty = false;
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // A failed build still leaves a black frame, because the clear above runs first.
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(position);
        // Skips x, y, z, so the second pointer starts at u; with the 20-byte stride each read
        // lands on the next vertex's u, v.
        vertices.position(3);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        // Four strip vertices make two triangles that fill the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture) {
        frameAvailable = true;
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /** Called when the view goes: the player is told its surface is gone. */
    public void release() {
        // Tells the player first, so it stops writing before the SurfaceTexture behind the surface
        // is released.
        if (surfaceCallback != null && surface != null) {
            surfaceCallback.onSurfaceDestroyed(surface);
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails; onDrawFrame then draws
     * nothing.
     */
    private static int buildProgram(String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Returns 0 and deletes the shader when compilation fails.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
