/*
 * Carries up to three byte arrays and a submit time; BluetoothSendQueue reads the second as
 * firmware and the third as UI data when the first is null. Packets order by timestamp through
 * compareTo.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol2;

public class OtaPacket implements Comparable{
    private long timestamp;
    boolean ready=false;
    int engineIntensity = 0;
    int speed = 0;
    byte[] first,second,third;
    /**
     * Each non-null array is cloned, so later changes by the caller do not reach the packet; null
     * arrays stay null.
     */
    public OtaPacket( byte[] first,byte[] second,byte[] third) {
        if( first!=null) {
            this.first=first.clone();
        }
        if( second!=null) {
            this.second=second.clone();
        }
        if( third!=null) {
            this.third=third.clone();
        }

    }

    public long getTimestamp() {
        return this.timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    public boolean isReady() {
        return ready;
    }

    public byte[] getThird() {
        return third;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }

    /**
     * 按时间戳先后比较
     */
    public int compareByTimestamp(OtaPacket other) {
        if (getTimestamp() > other.getTimestamp())
            return 1;
        if (getTimestamp() < other.getTimestamp())
            return -1;
        return 0;
    }

    @Override
    public int compareTo(Object another) {
        return compareByTimestamp((OtaPacket) another);
    }

    @Override
    public String toString() {
        String s = "";
        byte packageType = (byte) -100;
        try {
            // Reports the third byte of the first array; if that array is null or shorter than
            // three bytes the exception is caught and -100 is shown.
            packageType = getFirst()[2];
        }catch (Exception e){
            e.printStackTrace();
        }
        s+="命令是：" +packageType;
        return s;
    }
}
