/*
 * Maps three GATT UUID strings to display names. lookup returns the stored name when the given
 * string exactly matches a key, otherwise the caller's default.
 */
package com.fenvilia.connectivity;

import java.util.HashMap;

public class BluetoothLEGattAttributes {
    private static HashMap attributes = new HashMap();

    static {
        attributes.put("00005500-D102-11E1-9B23-74f07d000000", "Data Service");
        attributes.put("00005502-D102-11E1-9B23-74f07d000000", "Notification");
        attributes.put("00005501-D102-11E1-9B23-74f07d000000", "Write(No response)");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = (String) attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
