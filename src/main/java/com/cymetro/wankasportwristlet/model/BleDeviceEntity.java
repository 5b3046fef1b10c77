/*
 * Plain holder that pairs a device type code with its address. The address can be changed later,
 * but the type is set only by the two-argument constructor.
 */
package com.cymetro.wankasportwristlet.model;

public class BleDeviceEntity {

    int type;
    String address;

    public BleDeviceEntity() {
    }

    public BleDeviceEntity(int type, String address) {
        super();
        this.type = type;
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "BleDeviceEntity [type=" + type + ", address=" + address + "]";
    }

}
