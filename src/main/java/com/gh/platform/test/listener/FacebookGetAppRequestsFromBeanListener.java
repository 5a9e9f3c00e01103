/*
 * Gets gamedreamerFbGetAppRequests' result: 200, or 401 or 500 on failure.
 */
package com.gh.platform.test.listener;

import com.gh.sdk.invite.FaceBookGetAppRequestsResult;

public interface FacebookGetAppRequestsFromBeanListener {
    void onResult(FaceBookGetAppRequestsResult respresult);
}
