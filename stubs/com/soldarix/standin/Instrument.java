package com.soldarix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Stand-in for the measuring instruments (the real devices can't be had here). Plain Java: it
 * reads request frames from one stream and writes one reply per request to another, speaking
 * Modbus ASCII with the LRC, framed (":" ... CRLF) or bare hex as the request came. Each model
 * keeps a register map at the addresses the app's protocol classes use; reads answer from it,
 * writes are stored and echoed. A start write begins a test that runs in time (status flags,
 * voltage rising to the set value, current through a load resistance, elapsed seconds) and ends
 * with a result that is stored as a record; erase clears the records; the clock follows writes.
 */
public class Instrument {
    /** Load the stand-in measures, in ohms. */
    public static final double LOAD_OHMS = 2.5e9;

    protected final String model;
    protected final Family family;
    protected final Map<Integer, Integer> registers = new HashMap<>();
    protected final List<int[]> records = new ArrayList<>();
    protected LongSupplier clock = System::currentTimeMillis;
    private long startedAt = -1, clockSetAt, clockSeconds;

    /** How each family lays out its registers. */
    protected enum Family {
        /** MD15KVR, MD10KVR, MD10KVx: status block 0x0350, R/V/I floats, capacitance at 0x035A. */
        INSULATION(0x0350, 0x0400, 1, 2, 0x2003),
        /** HP60KV, HP80KV: status 0x0350, voltage/current floats at 0x0354/0x0356, voltage/100 at 0x2010. */
        HIPOT(0x0350, 0x0400, 1, 2, 0x2010),
        /** MPK256, MPK257: status 0x0350 with R, Rc, I, T, V floats. */
        MICROOHM(0x0350, 0x0400, 1, 2, -1),
        /** TM25R: short status 0x0346, full status 0x0340, command register 0x0082. */
        GROUND(0x0346, 0x0082, 1, 2, -1),
        /** EM4058: short status 0x0343, full status 0x0340, command register 0x2002. */
        EARTH(0x0343, 0x2002, 1, 2, -1);

        final int status, command, start, stop, setVoltage;

        Family(int status, int command, int start, int stop, int setVoltage) {
            this.status = status;
            this.command = command;
            this.start = start;
            this.stop = stop;
            this.setVoltage = setVoltage;
        }
    }

    public Instrument(String model) {
        this.model = model;
        String m = model.toUpperCase();
        if (m.startsWith("HP"))
            family = Family.HIPOT;
        else if (m.startsWith("MPK"))
            family = Family.MICROOHM;
        else if (m.startsWith("TM"))
            family = Family.GROUND;
        else if (m.startsWith("EM"))
            family = Family.EARTH;
        else
            family = Family.INSULATION;
        clockSeconds = System.currentTimeMillis() / 1000;
        clockSetAt = clock.getAsLong();
        defaults();
    }

    /** The time base of the running test (a test host passes its own clock). */
    public Instrument setClock(LongSupplier clock) {
        this.clock = clock;
        clockSetAt = clock.getAsLong();
        return this;
    }

    /** Serves requests until the request stream ends or the reply stream fails. */
    public void serve(InputStream requests, OutputStream replies) {
        StringBuilder buffer = new StringBuilder();
        byte[] chunk = new byte[1024];
        try {
            while (true) {
                // A pipe's reader only wakes once a second unless the writer flushes, so the
                // requests are polled.
                if (requests.available() == 0) {
                    Thread.sleep(1);
                    continue;
                }
                int n = requests.read(chunk);
                if (n < 0)
                    break;
                buffer.append(new String(chunk, 0, n, StandardCharsets.US_ASCII));
                String frame;
                while ((frame = nextFrame(buffer)) != null) {
                    String reply = answer(frame);
                    if (reply != null) {
                        replies.write(reply.getBytes(StandardCharsets.US_ASCII));
                        replies.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
    }

    /** Takes one whole request from the buffer: ":..CRLF", or bare hex whose LRC checks out. */
    static String nextFrame(StringBuilder buffer) {
        int colon = buffer.indexOf(":");
        if (colon >= 0) {
            int end = buffer.indexOf("\r\n", colon);
            if (end < 0)
                return null;
            String frame = buffer.substring(colon, end + 2);
            buffer.delete(0, end + 2);
            return frame;
        }
        String hex = buffer.toString().trim();
        if (hex.length() >= 14 && hex.length() % 2 == 0 && lrcOk(hex)) {
            buffer.setLength(0);
            return hex;
        }
        return null;
    }

    /** The reply to one request, framed as the request was; null for a frame with a bad LRC. */
    public synchronized String answer(String frame) {
        boolean framed = frame.startsWith(":");
        String hex = frame.replace(":", "").replace("\r\n", "").trim().toUpperCase();
        if (!lrcOk(hex))
            return null;
        update();
        String body = hex.substring(0, hex.length() - 2);
        int function = Integer.parseInt(body.substring(2, 4), 16);
        int address = Integer.parseInt(body.substring(4, 8), 16);
        String reply;
        switch (function) {
            case 3: {
                int count = Integer.parseInt(body.substring(8, 12), 16);
                StringBuilder data = new StringBuilder(body.substring(0, 4)).append(hex2(count * 2));
                for (int i = 0; i < count; i++)
                    data.append(hex4(read(address + i)));
                reply = data.toString();
                break;
            }
            case 6:
                write(address, Integer.parseInt(body.substring(8, 12), 16));
                reply = body;
                break;
            case 16: {
                int count = Integer.parseInt(body.substring(8, 12), 16);
                for (int i = 0; i < count && 14 + 4 * i + 4 <= body.length(); i++)
                    write(address + i, Integer.parseInt(body.substring(14 + 4 * i, 18 + 4 * i), 16));
                reply = body.substring(0, 12);
                break;
            }
            default:
                reply = body.substring(0, 2) + hex2(function | 0x80) + "01";
        }
        reply += hex2(lrc(reply));
        return framed ? ":" + reply + "\r\n" : reply;
    }

    // ---- registers ----

    protected int read(int address) {
        if (address == 0x000C || address == 0x000D) {
            long now = clockSeconds + (clock.getAsLong() - clockSetAt) / 1000;
            return address == 0x000C ? (int) (now >>> 16) & 0xFFFF : (int) now & 0xFFFF;
        }
        if (address >= 0x8000 && address < 0x8000 + 4 * records.size()) {
            int[] record = records.get((address - 0x8000) / 4);
            return record[(address - 0x8000) % 4];
        }
        Integer value = registers.get(address);
        return value == null ? 0 : value;
    }

    protected void write(int address, int value) {
        if (address == family.command) {
            command(value);
            return;
        }
        if (address == family.status) {
            // Writing the status word acknowledges: "settings changed" (bit 12) is cleared.
            registers.put(address, read(address) & ~(1 << 12));
            return;
        }
        if (address == 0x000C) {
            clockSeconds = ((long) value << 16) | (clockSeconds & 0xFFFF);
            clockSetAt = clock.getAsLong();
            return;
        }
        if (address == 0x000D) {
            clockSeconds = (clockSeconds & 0xFFFF0000L) | value;
            clockSetAt = clock.getAsLong();
            return;
        }
        if (address == 0x0200 && value == 0) {
            records.clear();
        }
        registers.put(address, value);
    }

    /** A write to the command register: start, stop, or an action bit that is only acknowledged. */
    protected void command(int value) {
        if ((value & family.start) != 0 && startedAt < 0) {
            startedAt = clock.getAsLong();
            registers.put(testNumberRegister(), read(testNumberRegister()) + 1);
            setFlag(0, true);
            if (family == Family.HIPOT)
                setFlag(1, true);
        } else if ((value & family.stop) != 0 && startedAt >= 0) {
            finish(false);
        }
    }

    // ---- the running test ----

    /** Brings the measured values up to now. */
    protected void update() {
        if (startedAt < 0)
            return;
        long elapsedMs = clock.getAsLong() - startedAt;
        int seconds = (int) (elapsedMs / 1000);
        double target = setVoltage();
        double volts = Math.min(target, target * elapsedMs / 3000.0);
        double amps = volts / LOAD_OHMS;
        switch (family) {
            case INSULATION:
                registers.put(0x0352, seconds);
                putFloat(0x0354, seconds < 1 ? 0 : (float) LOAD_OHMS);
                putFloat(0x0356, (float) volts);
                putFloat(0x0358, (float) amps);
                break;
            case HIPOT:
                registers.put(0x0353, seconds);
                putFloat(0x0354, (float) volts);
                putFloat(0x0356, (float) (volts / 5e7));
                break;
            case MICROOHM:
                registers.put(0x0356, seconds);
                putFloat(0x0358, 0.0125f);
                putFloat(0x035A, 0.0118f);
                putFloat(0x035C, 10f);
                putFloat(0x035E, 23.5f);
                putFloat(0x0360, 0.125f);
                break;
            default:
                putFloat(0x0340, 12.5f);
                putFloat(0x0342, 11.75f);
                registers.put(0x0344, 100);
                registers.put(0x0345, 200);
                break;
        }
        if (seconds >= duration())
            finish(true);
    }

    /** Ends the test: flags down, result bits up, one record stored. */
    protected void finish(boolean completed) {
        startedAt = -1;
        setFlag(0, false);
        if (family == Family.HIPOT) {
            setFlag(1, false);
            setFlag(6, true);
            setFlag(7, completed);
        } else if (family == Family.INSULATION) {
            setFlag(4, true);
            registers.put(0x035A, 120);
        }
        int number = read(testNumberRegister());
        records.add(new int[]{0xCC00 | (number & 0xFF), read(0x0352), read(0x0354), read(0x0355)});
        registers.put(0x0200, records.size());
    }

    protected int duration() {
        if (family == Family.INSULATION && read(0x2002) == 1 && read(0x2023) > 0)
            return read(0x2023);
        if (family == Family.HIPOT && read(0x2005) == 1 && read(0x201A) > 0)
            return read(0x201A);
        if (family == Family.HIPOT && read(0x2005) == 2 && read(0x2022) > 0)
            return read(0x2022);
        return 30;
    }

    protected double setVoltage() {
        if (family.setVoltage < 0)
            return 10;
        int value = read(family.setVoltage);
        return family == Family.HIPOT ? value * 100.0 : value;
    }

    protected int testNumberRegister() {
        switch (family) {
            case HIPOT: return 0x035C;
            case INSULATION: return 0x0353;
            case GROUND: return 0x0081;
            default: return 0x2001;
        }
    }

    protected void defaults() {
        if (family == Family.INSULATION)
            registers.put(0x0351, 80);
        if (family == Family.INSULATION)
            registers.put(0x2003, 5000);
        if (family == Family.HIPOT) {
            int[] blocks = {0x2010, 50, 3000, 0x2018, 100, 1000, 60, 0x2020, 200, 500, 120, 10, 20};
            for (int i = 0, at = 0; i < blocks.length; i++)
                if (blocks[i] >= 0x2000) at = blocks[i]; else registers.put(at++, blocks[i]);
        }
        registers.put(testNumberRegister(), 41);
        // Firmware (0x0002): the HP60KV needs 4 or more, the MPK marks results of firmware above 2.
        registers.put(0x0002, family == Family.HIPOT ? 5 : family == Family.MICROOHM ? 2 : 1);
        // Registers per stored record.
        registers.put(0x0202, 4);
        if (family == Family.GROUND)
            registers.put(0x0347, 100);
    }

    protected void setFlag(int bit, boolean on) {
        int flags = read(family.status);
        registers.put(family.status, on ? flags | (1 << bit) : flags & ~(1 << bit));
    }

    protected void putFloat(int address, float value) {
        int bits = Float.floatToIntBits(value);
        registers.put(address, bits >>> 16);
        registers.put(address + 1, bits & 0xFFFF);
    }

    // ---- framing ----

    static int lrc(String hex) {
        int sum = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2)
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        return (-sum) & 0xFF;
    }

    static boolean lrcOk(String hex) {
        try {
            return hex.length() >= 4 && hex.length() % 2 == 0 && lrc(hex) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String hex2(int value) {
        return String.format("%02X", value & 0xFF);
    }

    static String hex4(int value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
