// Stand-in for the Google Play in-app billing library, which can't be had here: the details of
// one product as the billing service gives them.
package com.b.a.a.a;

public class h {
    /** Product id. */
    public final String a;
    /** Title. */
    public final String b;
    /** Description. */
    public final String c;

    public h(String id, String title, String description) {
        this.a = id;
        this.b = title;
        this.c = description;
    }
}
