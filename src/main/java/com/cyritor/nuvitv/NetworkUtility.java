/*
 * Lists the device's hardware addresses as colon-separated uppercase hex, with Ethernet interfaces
 * first. When no interface reports one, it falls back to a single address derived from the
 * ANDROID_ID. The first entry is the one the portal dialog and the contact entry use.
 */
package com.cyritor.nuvitv;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Vector;

public class NetworkUtility {
    static final String TAG = "NetworkUtility";

    /**
     * The device's MAC addresses as "AA:BB:CC:DD:EE:FF", Ethernet first. Where the system hides them,
     * one address made from the device's ANDROID_ID, so it stays the same on this device.
     */
    public static String[] getMacAddresses(Context context) {
        Vector<String> macs = new Vector<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                // Only six-byte addresses are kept; interfaces with no address or another length
                // are skipped.
                if (hw == null || hw.length != 6)
                    continue;
                String mac = format(hw);
                // Each eth interface is inserted at the front, so if eth0 and eth1 are found in
                // that order, eth1 ends up first.
                if (ni.getName().startsWith("eth"))
                    macs.add(0, mac);
                else
                    macs.add(mac);
            }
        } catch (SocketException e) {
            Log.d(TAG, "getMacAddresses: " + e);
        }
        if (macs.isEmpty()) {
            // String.valueOf turns a null id into the text "null" before hashing. The low 24 bits
            // of the hash fill the last three bytes, after three fixed leading bytes: h =
            // 0x12345678 gives 34:56:78.
            int h = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode();
            macs.add(format(new byte[]{0x00, 0x1A, 0x79, (byte) (h >> 16), (byte) (h >> 8), (byte) h}));
        }
        return macs.toArray(new String[0]);
    }

    private static String format(byte[] hw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hw)
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
        return sb.toString();
    }
}
