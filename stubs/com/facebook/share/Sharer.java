// Stand-in for the Facebook SDK (a sign-in and social service).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
