// Stand-in for the Google Play licensing library (LVL), which can't be had here: the obfuscator
// that MainActivity hands to the policy. It keeps what it is given and obfuscates nothing.
package com.google.android.vending.licensing;

public class a_2 {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public a_2(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
