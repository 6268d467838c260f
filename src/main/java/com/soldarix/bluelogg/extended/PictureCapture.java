/*
 * Shows a full-screen dialog for one picture file on a worker thread with its own Looper: an
 * existing file is previewed, otherwise a live camera preview opens whose capture button writes a
 * JPEG to that file. init must run first, since every dialog uses the stored activity and listener
 * and a capture plays the shutter sound loaded there. The listener hears 0 while a dialog is built
 * and 1 once it shows or when no camera opens. Dismissing quits the worker's Looper, ending the
 * thread; the shared pictureFile tells the capture callback and the new-picture button which file
 * to use.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PictureCapture {
    /**
     * Long side over short side of the chosen preview size, set in showCaptureDialog and read when
     * the dialog shows to size the preview container.
     */
    private double aspectRatio;
    private final String tag = "Picture";
    private Activity activity;
    private PreviewStateListener listener;
    private MediaPlayer shutterPlayer;

    /**
     * Returns a PictureCapture2 from API level 21 up, otherwise a plain PictureCapture.
     */
    public static PictureCapture create() {
        return Build.VERSION.SDK_INT >= 21 ? new PictureCapture2() : new PictureCapture();
    }

    /**
     * Receives 0 when a dialog starts being built and 1 when it is shown or when capture gives up
     * for want of a camera.
     */
    public interface PreviewStateListener {
        void onStateChanged(int state);
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera openCamera() {
        // With several cameras the default Camera.open() is used, with one the camera at index 0;
        // a failure is logged and null returned, which showCaptureDialog checks.
        Camera c = null;
        int numberOfCams = Camera.getNumberOfCameras();

        try {
            if (numberOfCams > 1)
                c = Camera.open(); // attempt to get a Camera instance
            else
                c = Camera.open(0); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e("PICTURE", "getCameraInstance " + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Target of the next capture; each dialog reassigns it, so a picture lands in whichever file
     * was set last before the camera delivers the data.
     */
    private File pictureFile;

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // With no file set the image data is dropped.
            if (pictureFile == null) {
                return;
            }
            FileOutputStream fos = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // A landscape image is turned upright before saving, e.g. 640x480 becomes 480x640,
                // then written as JPEG at quality 100.
                if (width > height)
                    bitmap = rotateBitmap(bitmap, 90);

                fos = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
                Log.e("PictureCallback", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.e("PictureCallback", "Error accessing file: " + e.getMessage());
            } catch (Exception ex) {
                Log.e("PictureCallback", "Error accessing file: " + ex.getMessage());
            } finally {
                // The stream is closed in finally so a failed decode or compress does not leave
                // the file open.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e("PictureCallback", "Error accessing file: " + e.getMessage());
                    }
                }
            }
        }
    };

    protected Bitmap rotateBitmap(Bitmap original, int degrees) {
        int width = original.getWidth();
        int height = original.getHeight();


        Matrix matrix = new Matrix();
        // Rotates about the origin; createBitmap shifts the result back into view, and true
        // enables filtering while resampling.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
    }

    /**
     * Only a worker Looper is quit: on the main thread, or a thread without a Looper, nothing
     * happens, so the UI loop is never stopped.
     */
    private void quitLooper() {
        Looper looper = Looper.myLooper();
        if (looper != null && looper != Looper.getMainLooper()) {
            looper.quit();
        }
    }

    /**
     * The caller's listener runs first and the Looper is quit after; the dismiss callback runs on
     * the thread that built the dialog, so myLooper there is that worker's Looper.
     */
    private DialogInterface.OnDismissListener quitOnDismiss(final DialogInterface.OnDismissListener dismissListener) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                quitLooper();
            }
        };
    }

    /**
     * Keeps activity and listener for later dialogs and prepares the shutter sound from the asset
     * shutter.mp3; an IOException is only printed, leaving the player unprepared or null.
     */
    public void init(Activity activity, PreviewStateListener listener) {
        this.activity = activity;
        this.listener = listener;

        try {
            AssetFileDescriptor descriptor = activity.getAssets().openFd("shutter.mp3");
            shutterPlayer = new MediaPlayer();
            shutterPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            shutterPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showPicture(final File file) {
        // Dialogs are built on a new thread with its own Looper. loop() keeps that thread alive to
        // process the dialog's events until the dialog is dismissed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // State 0 is reported here and again inside the chosen dialog; this variant gives
                // the caller no dismiss callback.
                listener.onStateChanged(0);

                if (file.exists()) {
                    showPreviewDialog("TEST", file, null);
                } else {
                    showCaptureDialog(file, null);
                }
                Looper.loop();
            }
        }).start();
    }


    /**
     * Same as showPicture but passes dismissListener on and skips the extra state-0 report.
     */
    public void showPictureWithListener(final File file, final DialogInterface.OnDismissListener dismissListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (file.exists()) {
                   showPreviewDialog("TEST", file, dismissListener);
                } else {
                   showCaptureDialog(file, dismissListener);
                }
                Looper.loop();
            }
        }).start();
    }

    /**
     * testName only fills the title.
     */
    public void showPreviewDialog(String testName, final File file, final DialogInterface.OnDismissListener dismissListener) {
        listener.onStateChanged(0);
        this.pictureFile = file;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_picture_preview);
        // The default dismissal quits the Looper without calling the caller; only the close button
        // installs the caller's listener, so the back key ends the thread without notifying it.
        dialog.setOnDismissListener(quitOnDismiss(null));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        TextView title = (TextView) dialog.findViewById(R.id.dlg_title);
        title.setText(activity.getString(R.string.picture_of) + " " + testName);
        ImageView icon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_picture);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onStateChanged(1);
            }
        });
        Button newPicture = (Button) dialog.findViewById(R.id.btn_new_picture);
        newPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the old picture, then opens the capture dialog on this same thread
                // before this dialog goes away.
                if (pictureFile.exists()) {
                    pictureFile.delete();
                }

                showCaptureDialog(pictureFile, dismissListener);
                // The listener is cleared first so dismissing this dialog does not quit the Looper
                // the new capture dialog still needs.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        });

        ImageView preview = (ImageView) dialog.findViewById(R.id.img_preview);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        preview.setImageBitmap(bitmap);

        Button close = (Button) dialog.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a caller listener the wrapper replaces the default one; either way
                // dismissal quits the Looper.
                if (dismissListener != null) {
                    dialog.setOnDismissListener(quitOnDismiss(dismissListener));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Frees only the shutter player; a failure is logged.
     */
    public void release() {
        try {
            if (shutterPlayer != null)
                shutterPlayer.release();
        } catch (Exception e) {
            Log.e("close", e.getMessage());
        }
    }

    /**
     * The camera opened here is configured for picture size, JPEG rotation, preview size and focus
     * before its preview view is attached.
     */
    public void showCaptureDialog(final File file, final DialogInterface.OnDismissListener dismissListener) {
        listener.onStateChanged(0);
        this.pictureFile = file;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_picture);
        dialog.setOnDismissListener(quitOnDismiss(null));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        TextView title = (TextView) dialog.findViewById(R.id.dlg_title);
        title.setText(activity.getString(R.string.picture_of) + " ");
        ImageView icon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_picture);
        final Camera camera = openCamera();
        // Without a camera (busy or absent) no dialog opens, and the caller's button comes back.
        if (camera == null) {
            // State 1 hands control back and quitLooper ends the worker thread, since no dialog
            // exists to dismiss it later.
            listener.onStateChanged(1);
            quitLooper();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // JPEG rotation is 90 with several cameras and 270 with one.
        if (Camera.getNumberOfCameras() > 1) {
            parameters.setRotation(90);
        } else {
            parameters.setRotation(270);
        }

        // Pick appropriate picture size dimensions, in this case 640x480
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size bestSize = camera.new Size(640, 480);

        // Camera.Size equality compares width and height, so 640x480 is kept if listed; otherwise
        // the end of the list with the smaller width wins, e.g. 4000x3000 first and 320x240 last
        // gives 320x240.
        if (!pictureSizes.contains(bestSize)) {
            Camera.Size first = pictureSizes.get(0);
            Camera.Size last = pictureSizes.get(pictureSizes.size() - 1);
            bestSize = (first.width < last.width) ? pictureSizes.get(0) : pictureSizes.get(pictureSizes.size() - 1);
        }
        parameters.setPictureSize(bestSize.width, bestSize.height);

        // Use the last supported preview size wider than the display
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        for (Camera.Size pSize : previewSizes) {
            if (pSize.width > size.x) {
                parameters.setPreviewSize(pSize.width, pSize.height);
                // Example: 1280x720 gives 720/1280 = 0.5625, inverted to about 1.78; if no size is
                // wider than the display, aspectRatio keeps its earlier value.
                aspectRatio = (double) (pSize.height) / (double) pSize.width;

                if (aspectRatio < 1)
                    aspectRatio = 1 / aspectRatio;
            }
        }

        // Set autofocus
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Rejected parameters are logged and the camera keeps its previous settings.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e("Picture", "Set params error");
        }
        // Turns the on-screen preview by 90 degrees, separately from the JPEG rotation set above.
        camera.setDisplayOrientation(90);
        CameraPreview preview = new CameraPreview(activity, camera);
        final FrameLayout previewContainer = (FrameLayout) dialog.findViewById(R.id.camera_preview);
        previewContainer.addView(preview);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ViewGroup.LayoutParams lp = previewContainer.getLayoutParams();
                // The container's width is only known once the dialog is shown, so its height is
                // set here, e.g. 1080 wide at 1.78 gives about 1920.
                lp.height = (int) (previewContainer.getWidth() * aspectRatio);
                previewContainer.setLayoutParams(lp);

                listener.onStateChanged(1);
            }
        });

        final Button captureButton = (Button) dialog.findViewById(R.id.button_capture);
        final Button previewButton = (Button) dialog.findViewById(R.id.btn_preview);

        Button close = (Button) dialog.findViewById(R.id.btn_close);

        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // get an image from the camera
                        camera.takePicture(null, null, pictureCallback);
                        // The shutter sound starts right after the capture request, and the
                        // capture button is swapped for the preview button until the preview
                        // restarts.
                        shutterPlayer.start();
                        captureButton.setVisibility(View.GONE);
                        previewButton.setVisibility(View.VISIBLE);
                    }
                }
        );

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // takePicture stops the preview, so it is restarted here before another capture is
                // allowed.
                camera.startPreview();
                captureButton.setVisibility(View.VISIBLE);
                previewButton.setVisibility(View.GONE);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissListener != null) {
                    // As in the preview dialog, only this button delivers the caller's dismiss
                    // callback.
                    dialog.setOnDismissListener(quitOnDismiss(dismissListener));
                }
                dialog.dismiss();
            }
        });
        // Only the capture button is visible at first.
        previewButton.setVisibility(View.GONE);
        dialog.show();
    }
}
