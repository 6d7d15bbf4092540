// Stand-in for the Google Play licensing library (LVL) and its licence server, which can't be had
// here: the checker. It stands for a server that always refuses, so every check ends in the
// callback's b ("don't allow"), delivered on the main thread as the real checker delivers it.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class d {
    /** The reason handed to the callback: the server refused the licence. */
    public static final int NOT_LICENSED = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public d(Context context, l policy, String publicKey) {
    }

    /** Checks the licence; the answer comes to the callback on the main thread. */
    public void a(final e callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.b(NOT_LICENSED);
            }
        });
    }

    /** Ends the checker: answers not yet delivered are dropped. */
    public void a() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
