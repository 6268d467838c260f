package com.soldarix.bluelogg.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the phone's media player where it reads how long a sound is. Robolectric's player
 * gives every source the same length; this one gives a file on storage, a note of the 3GP form
 * that ShadowSilentRecorder writes, the duration of its movie header (moov/mvhd, version 0), and a
 * sound that is no such file (the shutter's asset) Robolectric's default.
 */
public class RecordedLength implements ShadowMediaPlayer.MediaInfoProvider {
    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        File file = new File(ReflectionHelpers.<String>getField(source, "dataSource"));
        if (!file.isFile())
            return new ShadowMediaPlayer.MediaInfo();
        try {
            ByteBuffer header = box(box(ByteBuffer.wrap(Files.readAllBytes(file.toPath())), "moov"), "mvhd");
            // version and flags, creation and modification times, then the time scale and duration
            header.position(12);
            long scale = header.getInt(), duration = header.getInt();
            return new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / scale), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content of the first box of the given type among the boxes in the buffer. */
    private static ByteBuffer box(ByteBuffer boxes, String type) throws IOException {
        while (boxes.remaining() >= 8) {
            int size = boxes.getInt();
            byte[] name = new byte[4];
            boxes.get(name);
            ByteBuffer content = boxes.slice();
            content.limit(size - 8);
            if (type.equals(new String(name, StandardCharsets.US_ASCII)))
                return content;
            boxes.position(boxes.position() + size - 8);
        }
        throw new IOException("no " + type + " box");
    }
}
