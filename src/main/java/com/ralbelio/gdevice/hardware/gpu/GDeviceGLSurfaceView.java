/*
 * Creates a GLES 2 context only to query the GPU. onSurfaceCreated runs on the GL thread and
 * stores the renderer, vendor, version and extension strings in volatile fields, and the getters
 * read them from any thread. Nothing is drawn, and the strings stay empty until the view is
 * attached and its surface is created.
 */
package com.ralbelio.gdevice.hardware.gpu;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A 1x1 GL view: once its surface exists it reads the GPU's strings from GL. Until then the
 * getters return "".
 */
public class GDeviceGLSurfaceView extends GLSurfaceView {
    private volatile String gpuName = "";
    private volatile String gpuVendor = "";
    private volatile String gpuVersion = "";
    private volatile String gpuExtensions = "";

    public GDeviceGLSurfaceView(Context context) {
        super(context);
        // This must come before setRenderer, as GLSurfaceView requires. The GLES20 calls below
        // need this version 2 context.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                gpuName = GLES20.glGetString(GLES20.GL_RENDERER);
                gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);
                gpuExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
        // This has to follow setRenderer, because the render thread it configures exists only
        // after that call. With WHEN_DIRTY, no frames are drawn unless one is requested.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public String getGpuName() {
        return gpuName;
    }

    public String getGpuVendor() {
        return gpuVendor;
    }

    public String getGpuVersion() {
        return gpuVersion;
    }

    public String getGpuExtensions() {
        return gpuExtensions;
    }
}
