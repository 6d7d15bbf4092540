// Stand-in for the Google Play in-app billing library and its billing service, which can't be had
// here. It answers unpaid: nothing is owned, and no purchase or subscription can be started.
// Product details are made from the ids asked for. Like the real service, it tells its handler
// that it is ready once, on the main thread, after it has been built.
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c {
    /** The error code handed to the handler when a purchase is asked for. */
    public static final int BILLING_UNAVAILABLE = 3;

    /** The handler of billing events. */
    public interface b {
        /** Purchase history restored. */
        void b_();

        /** The billing service is ready. */
        void b();

        /** A product was bought. */
        void a(String productId, i details);

        /** A billing error. */
        void a(int errorCode, Throwable error);
    }

    private final b handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public c(Context context, String licenseKey, b handler) {
        this.handler = handler;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                c.this.handler.b();
            }
        });
    }

    /** Whether the billing service is there. */
    public static boolean a(Context context) {
        return true;
    }

    /** Whether the owned purchases are loaded. */
    public boolean d() {
        return true;
    }

    /** Whether the product is an owned purchase. */
    public boolean a(String productId) {
        return false;
    }

    /** Whether the product is an owned subscription. */
    public boolean b(String productId) {
        return false;
    }

    /** Starts buying a product: refused, and told to the handler as a billing error. */
    public boolean a(Activity activity, String productId) {
        return refuse(productId);
    }

    /** Starts a subscription: refused, and told to the handler as a billing error. */
    public boolean b(Activity activity, String productId) {
        return refuse(productId);
    }

    private boolean refuse(String productId) {
        handler.a(BILLING_UNAVAILABLE, new IllegalStateException("billing is not available: " + productId));
        return false;
    }

    /** Details of purchasable products, one per id asked. */
    public List<h> a(List<String> productIds) {
        return details(productIds);
    }

    /** Details of subscriptions, one per id asked. */
    public List<h> b(List<String> productIds) {
        return details(productIds);
    }

    private List<h> details(List<String> productIds) {
        List<h> list = new ArrayList<>();
        for (String id : productIds) {
            list.add(new h(id, id + " product", "Unlocks " + id));
        }
        return list;
    }

    /** Handles a purchase result: the stand-in starts none, so it handles none. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the billing service. */
    public void c() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
