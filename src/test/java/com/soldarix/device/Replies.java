package com.soldarix.device;

/** Read replies as the link hands them to a controller: no ":", LRC and CRLF at the end. */
public final class Replies {

    private Replies() {
    }

    public static String read(String words) {
        return Codec.appendLrc("0103" + Codec.intToHex(words.length() / 2, 2) + words) + "\r\n";
    }
}
