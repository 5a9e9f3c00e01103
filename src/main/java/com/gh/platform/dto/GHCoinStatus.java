/*
 * Plain holder read by the pay flow, where statusId is compared with Play purchase order ids and
 * statusData is parsed as JSON for ghOrderId and sv. toString prints both fields.
 */
package com.gh.platform.dto;

/**
 * A stored purchase record: its id and its JSON data.
 */
public class GHCoinStatus {
    private String statusId;
    private String statusData;

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStatusData() {
        return statusData;
    }

    public void setStatusData(String statusData) {
        this.statusData = statusData;
    }

    @Override
    public String toString() {
        return "GHCoinStatus{statusId='" + statusId + "', statusData='" + statusData + "'}";
    }
}
