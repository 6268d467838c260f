package com.soldarix.device;

import com.soldarix.bluelogg.DeviceCommand;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of every instrument protocol class: the three Modbus ASCII command builders, the reads and
 * writes all instruments of the family share, and the three roles (queries, setters, parser) the
 * subclasses extend. The shared registers follow the family map of bluelogg.DeviceCommand: model
 * and firmware at 0x0002, the clock at 0x000C (local seconds, two words), the memory pointer at
 * 0x0200 (record count, then memory usage %, then registers per record) and the stored records
 * from 0x8000 on; the device state is the status flag word at 0x0350.
 *
 * Ids of the shared commands (the reply comes back under them): -16 firmware, -14 records,
 * -12 erase, -9 memory map, -4 memory usage, -2 date/time written, -1 device state.
 */
public class AppInfo {

    protected static int firmwareAddress = 0x0002;
    protected static int clockAddress = 0x000C;
    /** Record count (index of the newest record), then memory usage in %. */
    protected static int memoryAddress = 0x0200;
    /** Registers per stored record. */
    protected static int memoryMapAddress = 0x0202;
    /** The device state: the status flag word every instrument of the family keeps at 0x0350. */
    protected static int stateAddress = 0x0350;
    protected static int recordAddress = 0x8000;

    /** The model the instrument reported (MeterProtocol sets its default). */
    public static int deviceModel;
    /** The firmware revision the instrument reported, set by Parser.parseModel. */
    public static int revision;
    /** Registers per stored record; record reads step by it. */
    private static int memoryMap = 4;

    public int maxRawValue;
    public int baseAddress;

    public AppInfo() {
    }

    public static void setMemoryMap(int registers) {
        memoryMap = registers;
    }

    public static int getMemoryMap() {
        return memoryMap;
    }

    /** Function 03: read words registers from address. */
    public DeviceCommand buildQuery(int id, int address, int words) {
        String register = Codec.intToHex(address, 4);
        return new DeviceCommand(id, Codec.appendLrc("0103" + register + Codec.intToHex(words, 4)),
                "(R) " + register + " x" + words);
    }

    /** One register, written as a block of one word (function 10), as the family does. */
    public DeviceCommand buildWrite(int id, int address, int value) {
        return buildBlockWrite(id, address, 1, Codec.intToHex(value, 4));
    }

    /** Function 10: words registers from address, hexData holding 4 digits a word. */
    public DeviceCommand buildBlockWrite(int id, int address, int words, String hexData) {
        String register = Codec.intToHex(address, 4);
        String body = "0110" + register + Codec.intToHex(words, 4) + Codec.intToHex(words * 2, 2)
                + hexData.toUpperCase(Locale.ENGLISH);
        return new DeviceCommand(id, Codec.appendLrc(body), "(W) " + register + " x" + words);
    }

    public DeviceCommand createReadCommand(int id, int address, int words) {
        return buildQuery(id, address, words);
    }

    public DeviceCommand createWriteCommand(int id, int address, int value) {
        return buildWrite(id, address, value);
    }

    public DeviceCommand createWriteMultipleCommand(int id, int address, int words, String hexData) {
        return buildBlockWrite(id, address, words, hexData);
    }

    /** Local wall-clock seconds (raw offset and DST), as the family's clock counts. */
    protected static long localSeconds(Date date) {
        long ms = date.getTime();
        return (ms + TimeZone.getDefault().getOffset(ms)) / 1000;
    }

    public class Queries {
        public Queries() {
        }

        public DeviceCommand readFirmware() {
            return buildQuery(-16, firmwareAddress, 1);
        }

        public DeviceCommand readFirmwareVersion() {
            return readFirmware();
        }

        public DeviceCommand readMemoryMap() {
            return buildQuery(-9, memoryMapAddress, 1);
        }

        public DeviceCommand readMemoryUsage() {
            return buildQuery(-4, memoryAddress, 2);
        }

        public DeviceCommand readDeviceState() {
            return buildQuery(-1, stateAddress, 1);
        }

        /** count records from the 1-based record start, memoryMap registers each. */
        public DeviceCommand readRecords(int start, int count) {
            return buildQuery(-14, (recordAddress + (start - 1) * memoryMap) & 0xFFFF, count * memoryMap);
        }
    }

    public class Setters {
        public Setters() {
        }

        public DeviceCommand eraseMemory() {
            return buildWrite(-12, memoryAddress, 0);
        }

        public DeviceCommand setDateTime(Date date) {
            return buildBlockWrite(-2, clockAddress, 2, Codec.intToHex((int) localSeconds(date), 8));
        }

        public DeviceCommand writeDateTime(Date date) {
            return setDateTime(date);
        }
    }

    public class Parser {
        public Parser() {
        }

        /** The firmware/model word; it is kept as the revision. */
        public int parseModel(String message) {
            revision = Codec.hexToInt(Codec.extractPayload(message));
            return revision;
        }

        public int parseFirmware(String message) {
            return parseModel(message);
        }

        public int parseFirmwareVersion(String message) {
            return parseModel(message);
        }

        public int parseMemoryMap(String message) {
            return Codec.hexToInt(Codec.extractPayload(message).substring(0, 4));
        }

        public int parseRecordCount(String message) {
            return Codec.hexToInt(Codec.extractPayload(message).substring(0, 4));
        }

        public short parseMemoryUsage(String message) {
            return (short) Codec.hexToInt(Codec.extractPayload(message).substring(4, 8));
        }

        public boolean[] parseTestState(String message) {
            return Codec.hexToFlags(Codec.extractPayload(message));
        }

        /** A clock reply (two words of local seconds) as a Date. */
        public Date parseDateTime(String hexSeconds) {
            long local = Long.parseLong(hexSeconds, 16) * 1000;
            return new Date(local - TimeZone.getDefault().getOffset(local));
        }
    }

    public class RequestBuilder extends Queries {
        public RequestBuilder() {
        }
    }

    public class CommandBuilder extends Setters {
        public CommandBuilder() {
        }
    }

    public class ResponseParser extends Parser {
        public ResponseParser() {
        }
    }
}
