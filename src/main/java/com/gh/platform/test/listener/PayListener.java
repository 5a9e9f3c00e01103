/*
 * gamedreamerPay reports here: true with 0, or false with 310, 311, 315, 316, 703, 708 or the
 * server's code.
 */
package com.gh.platform.test.listener;

public interface PayListener {
    void onPayResult(boolean success, int exception);
}
