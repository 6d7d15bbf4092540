// Stand-in for the Google Play licensing library (LVL), which can't be had here: the callback
// that a licence check ends in.
package com.google.android.vending.licensing;

public interface e {
    /** The app is licensed. */
    void a(int reason);

    /** The app is not licensed. */
    void b(int reason);

    /** The check could not be made. */
    void c(int errorCode);
}
