// Stand-in for the Nokia UI API's DeviceControl: the emulator has no lights or vibra motor,
// so the calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
