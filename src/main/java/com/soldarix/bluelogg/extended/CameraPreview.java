package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A SurfaceView that shows the camera preview
 *
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    /**
     * Owned by this view: it is released when the surface is destroyed and can't be used after
     * that.
     */
    private Camera camera;

    /**
     * CameraPreview Constructor
     * @param pContext
     * @param pCamera
     */
    public CameraPreview(Context pContext, Camera pCamera) {
        super(pContext);
        camera = pCamera;

        holder = getHolder();
        holder.addCallback(this);
        // Older Android versions need this type for camera preview. Newer versions ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pW, int pH) {
        // Without a surface there is no preview to restart.
        if (holder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        // stop preview before making changes
        try {
            // The preview must be stopped before the display changes.
            camera.stopPreview();
        } catch (Exception e){
          // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception e){
            Log.d("DEBBUG", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder pHolder) {
        try {
			camera.setPreviewDisplay(pHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.d("DEBBUG", "Error setting camera preview: " + e.getMessage());
		}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    	// Stop comes before release. After release the camera object is unusable.
    	camera.stopPreview();
    	camera.release();
    }
}
