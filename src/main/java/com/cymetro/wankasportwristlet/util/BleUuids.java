/*
 * Holds the service and characteristic UUID strings for the wristlet's Bluetooth LE link. Each
 * getter parses its string into a new UUID object on every call.
 */
package com.cymetro.wankasportwristlet.util;

import java.util.UUID;

public class BleUuids {
    private static final String bleServiceUuid = "0000cc03-0000-1000-8000-00805f9b34fb";
    private static final String bleCharacteristicUuid = "0000cc08-0000-1000-8000-00805f9b34fb";

    public static UUID getServiceUuid() {
        return UUID.fromString(bleServiceUuid);
    }

    public static UUID getCharacteristicUuid() {
        return UUID.fromString(bleCharacteristicUuid);
    }
}
