/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.gh.platform.listener;

public interface RefundPayListener {
    void onRefundPaySuccess();
}
