package com.soldarix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.LongSupplier;

/**
 * Stand-in for the measuring instruments (the real devices can't be had here). Plain Java: it
 * reads request frames from one stream and writes one reply per request to another, speaking
 * Modbus ASCII with the LRC, framed (":" ... CRLF) or bare hex as the request came. Each model keeps a register map at the addresses the app's protocol
 * classes use; reads answer from it, writes are stored and echoed. A start write begins a test
 * that runs in time (status flags, voltage rising to the set value, current through a load
 * resistance, elapsed seconds) and ends with a result that is stored as a record; erase clears
 * the records; the clock follows writes.
 *
 * Every model: firmware 0x0002, clock 0x000C-0D (local seconds), record count 0x0200, memory
 * usage % 0x0201, registers per record 0x0202, records from 0x8000; a write to the status word
 * acknowledges (clears flag 12, "settings changed").
 * - MD15KVR, MD10KVR: status 0x0350 (flags, battery %, elapsed s, test number, R, V, I floats),
 *   capacitance nF 0x035A, PI 0x035C, SVT 0x035E, DAI 0x0360, DD 0x0362 floats; control 0x0400
 *   (1 start, 2 stop, 4 printer, 8 filter, 0x20 beep); settings 0x2000 (flags, language, mode 0
 *   manual 1 timed 2 SVT 3 ramp, test voltage, buzzer, timeout); blocks 0x2010 manual, 0x2020
 *   timed, 0x2030 SVT, 0x2040 ramp.
 * - MD10KVx: the same status block; control 0x2002; setup 0x2003 (volts/25, mode 0 manual, 1-2
 *   SVT, 3-7 timed 30 s to 30 min, limit); test number also at 0x2001.
 * - HP60KV, HP80KV: status 0x0350 (flags, ramp phase, test voltage/100, elapsed s, V, I, energy
 *   floats, test number 0x035C, stage time 0x035D); control 0x0400, test voltage/100 0x0401;
 *   settings 0x2000, mode 0x2005 (0 manual, 1 SVT, 2 ramp), blocks 0x2010, 0x2018, 0x2020.
 * - MPK256, MPK257: status 0x0350 (flags, measured value, PWM digits, test number, date, R, Rc, I,
 *   T floats, elapsed s, V float); control 0x0400 (1 start, 2 stop, 4 print, 8 filter, 0x10
 *   store, 0x20 temperature compensation, status flag 3); PWM target 0x0401; battery 0x0347;
 *   settings 0x2000-05, clock 0x2006; records typed 204 current, 205 resistance, 206 temperature.
 * - TM25R: live block 0x0340 (R, Rc floats, C nF, L uH, flags, battery), mode 0x0080 (0 R, 1 RC),
 *   test number 0x0081, control 0x0082 (1 start, 2 stop, 4 print); records value + "CB" date.
 * - EM4058: status 0x0340 (result float, voltage, flags, battery, test number, five SCAN floats);
 *   setup 0x2000 (test type << 8 | frequency index, 5 SCAN; distance m at 0x2004), Soil 4P at
 *   first; control 0x2002. The earth's resistance rises 2 % a frequency step, so a single
 *   frequency reads the SCAN's value at that frequency.
 */
public class Instrument {
    /** Loads the stand-in measures, in ohms: insulation, hipot, micro-ohm, winding (and its test leads), earth. */
    public static final double LOAD_OHMS = 2.5e9, HIPOT_OHMS = 5e7, MICRO_OHMS = 0.0125, WINDING_OHMS = 12.5,
            LEADS_OHMS = 0.75, EARTH_OHMS = 12.5;
    /** The insulation load's capacitance, the winding's capacitance (nF) and inductance (uH). */
    public static final int LOAD_NF = 120, WINDING_NF = 100, WINDING_UH = 200;
    /** Current ranges of the MPK by range index, in amperes. */
    static final double[] RANGES = {1e-3, 1e-2, 0.1, 1, 5, 10};

    protected final String model;
    protected final Family family;
    protected final Map<Integer, Integer> registers = new HashMap<>();
    protected final List<int[]> records = new ArrayList<>();
    protected LongSupplier clock = System::currentTimeMillis;
    private long startedAt = -1, clockSetAt, clockSeconds;

    /** How each family lays out its registers: status word, control word, test number, clock. */
    protected enum Family {
        INSULATION(0x0350, 0x0400, 0x0353, 0x000C, 4),
        MD10KVX(0x0350, 0x2002, 0x0353, 0x000C, 4),
        HIPOT(0x0350, 0x0400, 0x035C, 0x000C, 4),
        MICROOHM(0x0350, 0x0400, 0x0353, 0x2006, 6),
        GROUND(0x0346, 0x0082, 0x0081, 0x000C, 4),
        EARTH(0x0343, 0x2002, 0x0345, 0x000C, 4);

        final int status, command, testNumber, clock, recordWords;

        Family(int status, int command, int testNumber, int clock, int recordWords) {
            this.status = status;
            this.command = command;
            this.testNumber = testNumber;
            this.clock = clock;
            this.recordWords = recordWords;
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
        else if (m.equals("MD10KVX"))
            family = Family.MD10KVX;
        else
            family = Family.INSULATION;
        long now = System.currentTimeMillis();
        clockSeconds = (now + TimeZone.getDefault().getOffset(now)) / 1000;
        clockSetAt = clock.getAsLong();
        defaults();
    }

    /** The time base of the running test (a test host passes its own clock). */
    public Instrument setClock(LongSupplier clock) {
        this.clock = clock;
        clockSetAt = clock.getAsLong();
        return this;
    }

    /** Settings entered on the instrument's own panel, stored from address on: flag 12 ("settings changed") goes up. */
    public synchronized void panel(int address, int... values) {
        put(address, values);
        setFlag(12, true);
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
        if (family == Family.MD10KVX && address == 0x2001)
            address = family.testNumber;
        if (address == family.clock || address == family.clock + 1) {
            long now = clockNow();
            return address == family.clock ? (int) (now >>> 16) & 0xFFFF : (int) now & 0xFFFF;
        }
        int words = Math.max(1, registers.get(0x0202));
        if (address >= 0x8000 && (address - 0x8000) / words < records.size())
            return records.get((address - 0x8000) / words)[(address - 0x8000) % words];
        Integer value = registers.get(address);
        return value == null ? 0 : value;
    }

    protected void write(int address, int value) {
        if (address == family.command) {
            command(value);
        } else if (address == family.status) {
            // Writing the status word acknowledges: "settings changed" (and on the EM4058 the
            // result that was read) is cleared.
            setFlag(12, false);
            if (family == Family.EARTH)
                setFlag(4, false);
        } else if (address == family.clock) {
            clockSeconds = ((long) value << 16) | (clockNow() & 0xFFFF);
            clockSetAt = clock.getAsLong();
        } else if (address == family.clock + 1) {
            clockSeconds = (clockNow() & 0xFFFF0000L) | value;
            clockSetAt = clock.getAsLong();
        } else if (address == 0x0200 && value == 0) {
            records.clear();
            memory();
        } else {
            registers.put(address, value);
            if (family == Family.HIPOT && address == 0x0401)
                registers.put(0x0352, value);
        }
    }

    /** A write to the control word: start, stop, or an action bit. */
    protected void command(int value) {
        if ((value & 1) != 0 && startedAt < 0) {
            startedAt = clock.getAsLong();
            registers.put(family.testNumber, read(family.testNumber) + 1);
            if (family != Family.GROUND && family != Family.MICROOHM)
                registers.put(family.status, read(family.status) & ~0x07F0);
            setFlag(0, true);
            if (family == Family.HIPOT)
                setFlag(1, true);
            if (family == Family.MICROOHM)
                putLong(0x0354, clockNow());
        } else if ((value & 2) != 0 && startedAt >= 0) {
            finish(false);
        }
        boolean insulation = family == Family.INSULATION || family == Family.MD10KVX;
        if ((value & 4) != 0 && insulation)
            setFlag(1, (read(family.status) & 2) == 0);
        if ((value & 8) != 0 && (insulation || family == Family.MICROOHM))
            setFlag(2, (read(family.status) & 4) == 0);
        if ((value & 0x10) != 0 && family == Family.MICROOHM)
            store();
        if ((value & 0x20) != 0 && family == Family.MICROOHM)
            setFlag(3, (read(family.status) & 8) == 0);
    }

    // ---- the running test ----

    /** Brings the measured values up to now. */
    protected void update() {
        if (startedAt < 0)
            return;
        double s = (clock.getAsLong() - startedAt) / 1000.0;
        int seconds = (int) s;
        double volts = volts(s);
        switch (family) {
            case INSULATION:
            case MD10KVX:
                registers.put(0x0352, seconds);
                putFloat(0x0354, volts == 0 ? 0 : (float) LOAD_OHMS);
                putFloat(0x0356, (float) volts);
                putFloat(0x0358, (float) (volts / LOAD_OHMS));
                break;
            case HIPOT: {
                double amps = volts / HIPOT_OHMS;
                registers.put(0x0353, seconds);
                putFloat(0x0354, (float) volts);
                putFloat(0x0356, (float) amps);
                putFloat(0x0358, (float) (volts * amps * s));
                int limit = read(new int[]{0x2011, 0x2019, 0x2021}[Math.min(2, read(0x2005))]);
                if (limit > 0 && amps * 1e6 > limit)
                    setFlag(5, true);
                break;
            }
            case MICROOHM: {
                int pwm = (int) Math.min(read(0x0401), s * 100);
                double amps = RANGES[Math.min(5, read(0x2005))] * pwm / 1000, celsius = 23.5;
                double reference = read(0x2003) == 0 ? 20 : 25, alpha = read(0x2004) == 0 ? 0.00393 : 0.00403;
                registers.put(0x0351, (int) Math.min(0xFFFF, MICRO_OHMS * 1e6));
                registers.put(0x0352, pwm);
                putFloat(0x0356, amps == 0 ? 0 : (float) MICRO_OHMS);
                putFloat(0x0358, amps == 0 ? 0 : (float) (MICRO_OHMS / (1 + alpha * (celsius - reference))));
                putFloat(0x035A, (float) amps);
                putFloat(0x035C, (float) celsius);
                registers.put(0x035E, seconds);
                putFloat(0x035F, (float) (amps * MICRO_OHMS));
                break;
            }
            case GROUND: {
                // In RC mode the resistance of the test leads is taken off.
                double r = seconds < 1 ? 0 : WINDING_OHMS;
                putFloat(0x0340, (float) r);
                putFloat(0x0342, (float) (read(0x0080) == 1 && r > 0 ? r - LEADS_OHMS : r));
                registers.put(0x0344, WINDING_NF);
                registers.put(0x0345, WINDING_UH);
                break;
            }
            default: {
                boolean soil = read(0x2000) >> 8 == 3 && read(0x2004) > 0;
                double value = soil ? 2 * Math.PI * read(0x2004) * EARTH_OHMS : EARTH_OHMS;
                int step = read(0x2000) & 0xFF;
                putFloat(0x0340, (float) (step < 5 ? value * (1 + 0.02 * step) : value));
                registers.put(0x0342, 48);
                for (int i = 0; i < 5; i++)
                    putFloat(0x0346 + 2 * i, (float) (value * (1 + 0.02 * i)));
            }
        }
        if (s >= duration() || (read(family.status) & (1 << 5)) != 0 && family == Family.HIPOT)
            finish(true);
    }

    /** The voltage applied s seconds into the test (and on the HP60KV the ramp phase). */
    protected double volts(double s) {
        double target = setVoltage();
        if (family == Family.INSULATION && read(0x2002) == 2 || family == Family.MD10KVX && (read(0x2004) == 1 || read(0x2004) == 2)) {
            int step = family == Family.INSULATION ? positive(0x2038, 60) : 60 * read(0x2004);
            double stepVolts = family == Family.INSULATION ? positive(0x2039, (int) target / 5) : target / 5;
            return stepVolts * Math.min(5, (int) (s / step) + 1);
        }
        if (family == Family.INSULATION && read(0x2002) == 3)
            return target * Math.min(1, s / duration());
        if (family == Family.HIPOT && read(0x2005) == 2) {
            double up = target / positive(0x2023, 1) / 100, hold = read(0x2022), down = target / positive(0x2024, 1) / 100;
            int phase = s < up ? 1 : s < up + hold ? 2 : 3;
            registers.put(0x0351, phase);
            registers.put(0x035D, (int) (phase == 1 ? s : phase == 2 ? s - up : s - up - hold));
            return phase == 1 ? target * s / up : phase == 2 ? target : Math.max(0, target * (1 - (s - up - hold) / down));
        }
        if (family == Family.HIPOT)
            registers.put(0x0351, 4);
        return target * Math.min(1, s / 3);
    }

    /** Seconds the test runs unless stopped. */
    protected int duration() {
        switch (family) {
            case INSULATION: {
                int mode = read(0x2002);
                return mode == 1 ? positive(0x2023, 60) : mode == 2 ? 5 * positive(0x2038, 60) : mode == 3 ? positive(0x2043, 60) : 60;
            }
            case MD10KVX: {
                int mode = read(0x2004);
                return mode == 1 || mode == 2 ? 300 * mode : mode >= 3 && mode <= 7 ? new int[]{30, 60, 180, 600, 1800}[mode - 3] : 60;
            }
            case HIPOT:
                if (read(0x2005) == 2)
                    return (int) Math.ceil(setVoltage() / positive(0x2023, 1) / 100 + read(0x2022) + setVoltage() / positive(0x2024, 1) / 100);
                return read(0x2005) == 1 ? positive(0x201A, 60) : 60;
            case MICROOHM:
                return 20;
            default:
                return 5;
        }
    }

    protected double setVoltage() {
        switch (family) {
            case INSULATION: return read(0x2003);
            case MD10KVX: return read(0x2003) * 25.0;
            case HIPOT: {
                int mode = read(0x2005);
                return 100.0 * (mode == 1 ? read(0x2018) : mode == 2 ? read(0x2020) : Math.min(read(0x0352), read(0x2010)));
            }
            default: return 0;
        }
    }

    /** Ends the test: flags down, result bits up, the result stored. */
    protected void finish(boolean completed) {
        double s = (clock.getAsLong() - startedAt) / 1000.0;
        startedAt = -1;
        setFlag(0, false);
        if (family == Family.HIPOT) {
            boolean over = (read(family.status) & (1 << 5)) != 0;
            setFlag(1, false);
            setFlag(6, !over);
            setFlag(7, completed || over);
            putFloat(0x0354, 0);
            putFloat(0x0356, 0);
        } else if (family == Family.INSULATION || family == Family.MD10KVX) {
            // Capacitance always; DAI (60 s / 30 s) and PI (10 min / 1 min) once the test lasted
            // that long, SVT in that mode, DD when enabled. The load is a resistor: it absorbs
            // nothing, so the resistance ratios are 1 and no current is left after discharge.
            setFlag(4, true);
            registers.put(0x035A, LOAD_NF);
            setFlag(6, s >= 60);
            putFloat(0x0360, 1f);
            setFlag(5, s >= 600);
            putFloat(0x035C, 1f);
            boolean svt = family == Family.INSULATION ? read(0x2002) == 2 : read(0x2004) == 1 || read(0x2004) == 2;
            setFlag(7, svt);
            putFloat(0x035E, 1f);
            setFlag(8, family == Family.INSULATION && (read(0x2000) & 0x10) != 0);
            putFloat(0x0362, 0f);
        } else if (family == Family.EARTH) {
            setFlag(4, true);
        }
        if (family != Family.MICROOHM || (read(0x2000) & 0x10) != 0)
            store();
    }

    /** Stores the present result as records (two on the MPK, three with compensation; TM25R value and date). */
    protected void store() {
        int number = read(family.testNumber) & 0xFF;
        switch (family) {
            case MICROOHM:
                records.add(new int[]{204, read(0x035A), read(0x035B), read(0x035E), 0, 0});
                records.add(new int[]{205, read(0x0356), read(0x0357), read(0x0358), read(0x0359), 0});
                if ((read(0x0350) & 8) != 0)
                    records.add(new int[]{206, read(0x035C), read(0x035D), 0, 0, 0});
                break;
            case GROUND: {
                LocalDateTime t = LocalDateTime.ofEpochSecond(clockNow(), 0, ZoneOffset.UTC);
                records.add(new int[]{0xCC00 | number, read(0x0340), read(0x0341), read(0x0344)});
                records.add(new int[]{0xCB00, t.getMinute() << 8 | t.getHour(), t.getDayOfMonth() << 8 | t.getMonthValue(),
                        (t.getYear() % 100) << 8});
                break;
            }
            case HIPOT:
                records.add(new int[]{0xCC00 | number, read(0x0353), read(0x0352), read(0x2010)});
                break;
            case EARTH:
                records.add(new int[]{0xCC00 | number, read(0x0340), read(0x0341), read(0x0342)});
                break;
            default:
                records.add(new int[]{0xCC00 | number, read(0x0352), read(0x0354), read(0x0355)});
        }
        memory();
    }

    /** Record count and memory usage (4095 records at most). */
    private void memory() {
        registers.put(0x0200, records.size());
        registers.put(0x0201, (records.size() * 100 + 4094) / 4095);
    }

    protected void defaults() {
        switch (family) {
            case INSULATION: {
                int max = model.toUpperCase().startsWith("MD15") ? 15000 : 10000;
                put(0x0351, 80);
                // Settings: capacitance on, language 0, manual, 5000 V, buzzer 200 ms, timeout.
                put(0x2000, 0x20, 0, 0, 5000, 2, 600);
                // Manual, timed, SVT and ramp: max V, R limit (float, 0 off), then each its own.
                put(0x2010, max, 0, 0, 0xFFFF, 1, 10, 30, 60);
                put(0x2020, max, 0, 0, 60, 1, 10, 30, 60);
                put(0x2030, max, 0, 0, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 60, 1000);
                put(0x2040, max, 0, 0, 60);
                break;
            }
            case MD10KVX:
                put(0x0351, 80);
                put(0x2003, 200, 0, 0);
                break;
            case HIPOT:
                put(0x0352, 30);
                put(0x0401, 30);
                put(0x2000, 0x10, 0, 0, 0, 0, 0);
                put(0x2010, 50, 3000);
                put(0x2018, 100, 1000, 60);
                put(0x2020, 200, 500, 120, 10, 20);
                break;
            case MICROOHM:
                put(0x0347, 87);
                put(0x0401, 500);
                // Auto save on, language 0, Celsius, 20 degrees, copper, the 1 A range.
                put(0x2000, 0x10, 0, 0, 0, 0, 3);
                break;
            case GROUND:
                // Printer available, battery full, R mode.
                put(0x0346, 8, 100);
                put(0x0080, 0);
                break;
            default:
                put(0x0344, 90);
                put(0x2000, 0x0300);
        }
        registers.put(family.testNumber, 41);
        // Firmware (0x0002): the HP60KV needs 4 or more (5: currents in uA), the MPK reads its
        // PWM digits from 3 on, the MD15KVR reads DD from 1 on.
        registers.put(0x0002, family == Family.HIPOT ? 5 : family == Family.MICROOHM ? 3 : 1);
        registers.put(0x0202, family.recordWords);
        memory();
    }

    private void put(int address, int... values) {
        for (int value : values)
            registers.put(address++, value);
    }

    protected void setFlag(int bit, boolean on) {
        int flags = read(family.status);
        registers.put(family.status, on ? flags | (1 << bit) : flags & ~(1 << bit));
    }

    protected void putFloat(int address, float value) {
        putLong(address, Float.floatToIntBits(value));
    }

    private void putLong(int address, long value) {
        registers.put(address, (int) (value >>> 16) & 0xFFFF);
        registers.put(address + 1, (int) value & 0xFFFF);
    }

    private long clockNow() {
        return clockSeconds + (clock.getAsLong() - clockSetAt) / 1000;
    }

    private int positive(int address, int otherwise) {
        int value = read(address);
        return value > 0 ? value : otherwise;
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
