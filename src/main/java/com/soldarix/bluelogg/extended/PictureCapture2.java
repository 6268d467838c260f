package com.soldarix.bluelogg.extended;

/**
 * The capture used from API 21 on (PictureCapture.create). It takes pictures the same way as
 * PictureCapture.
 */
public class PictureCapture2 extends PictureCapture {
}
