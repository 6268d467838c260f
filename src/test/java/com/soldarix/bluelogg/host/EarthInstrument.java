package com.soldarix.bluelogg.host;

/**
 * The EM4058 stand-in with a result put in place by the test: setup at 0x2000 (type << 8 |
 * frequency index, distance at 0x2004), result float at 0x0340, voltage 0x0342, flags 0x0343
 * (bit 4 result ready, bit 12 setup changed; writing 0 clears them), test number 0x0345 and the
 * five SCAN floats from 0x0346.
 */
public class EarthInstrument extends Md10kvxInstrument {
    public EarthInstrument() {
        super("EM4058");
    }

    public synchronized void result(int setup, int distance, int number, float value, float... spectrum) {
        boolean changed = read(0x2000) != setup || read(0x2004) != distance;
        registers.put(0x2000, setup);
        registers.put(0x2004, distance);
        putFloat(0x0340, value);
        registers.put(0x0342, 230);
        registers.put(0x0345, number);
        for (int i = 0; i < spectrum.length; i++)
            putFloat(0x0346 + 2 * i, spectrum[i]);
        registers.put(0x0343, (1 << 4) | (changed ? 1 << 12 : 0));
    }

    @Override
    protected void write(int address, int value) {
        registers.put(address, value);
    }

    @Override
    protected void update() {
    }
}
