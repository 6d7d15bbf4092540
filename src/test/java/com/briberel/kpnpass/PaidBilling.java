package com.briberel.kpnpass;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only shadow of the billing stand-in that answers that every product is owned.
 */
@Implements(com.b.a.a.a.c.class)
public class PaidBilling {

    @Implementation
    public boolean a(String productId) {
        return true;
    }

    @Implementation
    public boolean b(String productId) {
        return true;
    }
}
