/*
 * Strings for the event field that GHLogAction.sendEvent posts; changing one changes what the log
 * server receives.
 */
package com.gh.platform.constant;

/**
 * Event types sent to the log server.
 */
public class GHEventType {
    public static final String GH_EVENT_TYPE_GH_CONSUME_SUCCESS = "gh_consume_success";
    public static final String GH_EVENT_TYPE_PAY_MISS = "gh_pay_miss";
    public static final String GH_EVENT_TYPE_GET_GP_ITEM_LIST_SUCCESS = "gh_get_gp_item_list_success";
    public static final String GH_EVENT_TYPE_PURCHASE_SUCCESS = "gh_purchase_success";
    public static final String GH_EVENT_TYPE_GET_GH_ORDER_SUCCESS = "gh_get_gh_order_success";
}
