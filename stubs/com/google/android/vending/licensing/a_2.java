// Stand-in for the Google Play licensing library (LVL), which can't be had here: the obfuscator
// that MainActivity hands to the policy. It obfuscates nothing, as the stand-in stores no licence.
package com.google.android.vending.licensing;

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
