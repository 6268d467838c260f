package com.soldarix.bluelogg.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Stands in for the phone's camera. Robolectric's camera hands the picture callbacks no bytes;
 * this one hands the JPEG callback a real JPEG of the picture size the app set, made at run time
 * from a plain bitmap of one colour.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null)
            shutter.onShutter();
        // No raw buffer was given, so the raw callback gets no data, as on a phone.
        if (raw != null)
            raw.onPictureTaken(null, camera);
        if (jpeg == null)
            return;
        Camera.Size size = camera.getParameters().getPictureSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x3C6E91));
        graphics.fillRect(0, 0, size.width, size.height);
        graphics.dispose();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", picture);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        jpeg.onPictureTaken(picture.toByteArray(), camera);
    }
}
