// Stand-in for the Google Play licensing library (LVL), which can't be had here: the policy that
// MainActivity hands to the checker. It stores no licence, so every check goes to the checker.
package com.google.android.vending.licensing;

import android.content.Context;

public class l {
    public l(Context context, a_2 obfuscator) {
    }
}
