/*
 * A GLSurfaceView whose renderer advances the ARCore session once per frame and publishes the
 * camera's floor position and horizontal facing as a Sample. onSurfaceCreated gives ARCore its
 * camera texture before onDrawFrame calls session.update, both on the render thread. sample and
 * cameraFailed are volatile because other threads read them.
 */
package de.cydavik.bluetoothradar;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class DirectionCamera extends GLSurfaceView implements GLSurfaceView.Renderer {
    static final class Sample {
        final double x;
        final double z;
        final double fx;
        final double fz;
        final long time;
        final boolean upright;

        /**
         * The pose matrix is column-major: entries 12 and 14 are the x and z translation, and
         * entries 8 and 10 are the horizontal part of the camera's z axis. Forward is that part
         * negated and normalised.
         */
        Sample(float[] matrix) {
            x = matrix[12];
            z = matrix[14];
            double flat = Math.hypot(matrix[8], matrix[10]);
            // The sample is upright only when the z axis is mostly horizontal and the camera's y
            // axis points mostly up; otherwise fx and fz stay zero.
            upright = flat >= .65 && matrix[5] > .55;
            fx = upright ? -matrix[8] / flat : 0;
            fz = upright ? -matrix[10] / flat : 0;
            // Monotonic time since boot, not wall-clock time.
            time = SystemClock.elapsedRealtime();
        }
    }

    private final Session session;
    private final float[] matrix = new float[16];
    volatile Sample sample;
    volatile boolean cameraFailed;

    DirectionCamera(Context context, Session session) {
        super(context);
        this.session = session;
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        session.setCameraTextureName(texture[0]);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(.018f, .062f, .055f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Once the camera has been unavailable, the session is never updated again.
        if (cameraFailed) return;
        try {
            Frame frame = session.update();
            Camera camera = frame.getCamera();
            // Frames without tracking or with a zero timestamp clear the sample, so readers never
            // keep a stale pose.
            if (camera.getTrackingState() == TrackingState.TRACKING && frame.getTimestamp() != 0) {
                camera.getPose().toMatrix(matrix, 0);
                sample = new Sample(matrix);
            } else sample = null;
        } catch (CameraNotAvailableException e) {
            sample = null;
            cameraFailed = true;
        }
    }
}
