package com.soldarix.bluelogg.host;

import android.os.SystemClock;

import com.soldarix.standin.Instrument;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The insulation stand-in as the MD10KVx speaks to it: commands at 0x2002, the set voltage at
 * 0x2003 in steps of 25 V, the test number also at 0x2001, time from the test's clock. Requests are picked up as soon as they are
 * in the pipe (ConnectionThread writes without a flush, which a pipe's reader only sees within 1 s).
 */
public class Md10kvxInstrument extends Instrument {
    public Md10kvxInstrument(String model) {
        super(model);
        registers.put(0x2003, 200);
        setClock(SystemClock::uptimeMillis);
    }

    @Override
    public void serve(InputStream requests, OutputStream replies) {
        super.serve(new FilterInputStream(requests) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (in.available() == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                return in.read(b, off, len);
            }
        }, replies);
    }

    @Override
    protected void write(int address, int value) {
        if (address == 0x2002)
            command(value);
        else
            super.write(address, value);
    }

    @Override
    protected int read(int address) {
        return super.read(address == 0x2001 ? 0x0353 : address);
    }

    @Override
    protected double setVoltage() {
        return read(0x2003) * 25.0;
    }
}
