package com.soldarix.device.model;

import java.util.Date;

/**
 * State of the connected TM25R as the controller and the equipment dialog see it: mode, readout
 * flags, battery, free memory, clock and the user's auto-connect choice and formats.
 */
public class Device {
    private int status;
    private int mode;
    private int option;
    private int type;
    private boolean[] flags = new boolean[16];
    private int batteryLevel;
    private boolean connectionEnabled;
    private Date dateTime = new Date();
    private int dateFormat;
    private int timeFormat;

    /** free memory in percent, as the status replies give it */
    public void setStatus(int status) { this.status = status; }
    public int getMemoryUsage() { return status; }

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }

    public int getOption() { return option; }
    public void setOption(int option) { this.option = option; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public boolean hasFlag(int bit) { return flags[bit]; }
    public void setFlags(boolean[] flags) { this.flags = flags; }

    public int getBatteryLevel() { return batteryLevel; }
    public void setBatteryLevel(int batteryLevel) { this.batteryLevel = batteryLevel; }

    /** the auto-connect choice: Main's "autoConn" preference and the equipment dialog's spinner */
    public boolean isConnectionEnabled() { return connectionEnabled; }
    public void setConnectionEnabled(boolean enabled) { connectionEnabled = enabled; }
    public boolean isRunning() { return connectionEnabled; }
    public void setEnabled(boolean enabled) { connectionEnabled = enabled; }

    public Date getDateTime() { return dateTime; }
    public void setDateTime(Date dateTime) { this.dateTime = dateTime; }

    public int getDateFormat() { return dateFormat; }
    public void setDateFormat(int dateFormat) { this.dateFormat = dateFormat; }

    public int getTimeFormat() { return timeFormat; }
    public void setTimeFormat(int timeFormat) { this.timeFormat = timeFormat; }
}
