/*
 * Stores a licence's limits and how much of it has been used, taking the grant time from the clock
 * when the full constructor is used. Validity combines the day limit, measured from that grant
 * time, with the plays left. consume changes only the in-memory count, so the object has to be
 * stored again for the change to last. toBytes and fromBytes write and read the fields in one
 * fixed order, which both must keep.
 */
package com.welritro.mtrussliband.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The licence: its type (1 is a free trial), the days it lasts from the time it was granted
 * (0 is no day limit), the plays it allows and the plays used.
 */
public class FlowInfo extends StoredObject {

    /**
     * Milliseconds in a day. As a long, it makes days * DAY a long product, so 30 days gives
     * 2592000000 ms without int overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private int licenseType;
    private int days;
    private int plays;
    private int time;
    private int used;
    private long granted;

    /**
     * Leaves every field at zero until fromBytes fills it.
     */
    public FlowInfo() {
    }

    public FlowInfo(String key, int licenseType, int days, int plays, int time) {
        setKey(key);
        this.licenseType = licenseType;
        this.days = days;
        this.plays = plays;
        this.time = time;
        this.granted = System.currentTimeMillis();
    }

    public static String getStoreName() {
        return "flowinfo";
    }

    public int getLicenseType() {
        return licenseType;
    }

    public int getDays() {
        return days;
    }

    public int getPlays() {
        return plays;
    }

    public int getPlaysLeft() {
        // Clamped at 0, so plays 5 with used 7 gives 0, not -2.
        return Math.max(0, plays - used);
    }

    public void consume(int count) {
        used += count;
    }

    public boolean isExpired() {
        // With days 3, expiry starts once more than 3 * DAY ms have passed since granted; days 0
        // or below never expire.
        return days > 0 && System.currentTimeMillis() - granted > days * DAY;
    }

    public boolean isValid() {
        // Both conditions must hold, so a licence with plays 0 is never valid, even without a day
        // limit.
        return !isExpired() && getPlaysLeft() > 0;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(licenseType);
            out.writeInt(days);
            out.writeInt(plays);
            out.writeInt(time);
            out.writeInt(used);
            out.writeLong(granted);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    @Override
    public void fromBytes(byte[] data) {
        // Data that is short or empty throws partway through, and the catch leaves the remaining
        // fields at their previous values.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            licenseType = in.readInt();
            days = in.readInt();
            plays = in.readInt();
            time = in.readInt();
            used = in.readInt();
            granted = in.readLong();
        } catch (IOException e) {
        }
    }
}
