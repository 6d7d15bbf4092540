// Stand-in for the Google Play in-app billing library, which can't be had here: the details of a
// purchase. The stand-in never completes a purchase, so none is ever made.
package com.b.a.a.a;

public class i {
}
