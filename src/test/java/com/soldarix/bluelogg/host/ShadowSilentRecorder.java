package com.soldarix.bluelogg.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the phone's microphone and recorder. Robolectric's MediaRecorder writes nothing;
 * this one writes its output file when stopped: what a silent microphone records in the format the
 * app sets, a 3GP file (brand 3gp4) with one AMR-NB track of 20 ms frames. With discontinuous
 * transmission silence carries no speech, so every frame is a one-byte NO_DATA frame.
 */
@Implements(MediaRecorder.class)
public class ShadowSilentRecorder extends ShadowMediaRecorder {
    /** AMR-NB: 8000 samples a second, 160 a frame; the NO_DATA frame header (type 15, quality 1). */
    private static final int RATE = 8000, FRAME = 160, NO_DATA = 0x7C;
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (getOutputFormat() != MediaRecorder.OutputFormat.THREE_GPP || getAudioEncoder() != MediaRecorder.AudioEncoder.AMR_NB)
            throw new IllegalStateException("only 3GPP with AMR-NB is recorded here");
        int frames = (int) Math.max(1, (SystemClock.uptimeMillis() - startedAt) * RATE / 1000 / FRAME);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(threeGpp(frames));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** ftyp, the frames in mdat, then moov: one sound track, every frame a sample of one chunk. */
    static byte[] threeGpp(int frames) throws IOException {
        byte[] ftyp = box("ftyp", "3gp4".getBytes(StandardCharsets.US_ASCII), ints(0x200),
                "isom3gp4".getBytes(StandardCharsets.US_ASCII));
        byte[] samples = new byte[frames];
        Arrays.fill(samples, (byte) NO_DATA);
        int millis = frames * FRAME * 1000 / RATE;
        byte[] matrix = ints(MATRIX);
        byte[] movieHeader = box("mvhd", ints(0, 0, 0, 1000, millis, 0x10000, 0x01000000, 0, 0), matrix, new byte[24], ints(2));
        byte[] trackHeader = box("tkhd", ints(7, 0, 0, 1, 0, millis, 0, 0, 0, 0x01000000), matrix, ints(0, 0));
        // language "und", packed in three 5-bit letters
        byte[] mediaHeader = box("mdhd", ints(0, 0, 0, RATE, frames * FRAME, 0x55C40000));
        byte[] handler = box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        byte[] amr = box("damr", "host".getBytes(StandardCharsets.US_ASCII), new byte[]{0, (byte) 0x81, (byte) 0xFF, 0, 1});
        byte[] entry = box("samr", ints(0, 1, 0, 0, 0x00020010, 0, RATE << 16), amr);
        byte[] table = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, frames, FRAME)),
                box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, 1, frames)),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] media = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), table);
        byte[] movie = box("moov", movieHeader, box("trak", trackHeader, box("mdia", mediaHeader, handler, media)));
        return join(ftyp, box("mdat", samples), movie);
    }

    /** A box: its size, its four-letter type, then its parts. */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] content = join(parts);
        return join(ints(8 + content.length), type.getBytes(StandardCharsets.US_ASCII), content);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values)
            buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] join(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part);
        return out.toByteArray();
    }
}
