/*
 * The post helper builds a live activity for GHAction's dialogs, gathers every GHData the observer
 * receives and returns once the first arrives. unknownOrder sends a gdOrderid the pay server does
 * not know, and the server answers code 2505. The first test compares handlerError true and false.
 * The second sends to a closed port and then retries from the tip.
 */
package com.gh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.gh.SdkTestBase;
import com.gh.core.GHData;
import com.gh.core.GHPostBean;
import com.gh.platform.action.GHAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How GHAction answers a reply with an error code, and no reply at all.
 */
public class RequestRulesTest extends SdkTestBase {
    /**
     * Each GHData the action sends, in order. A second entry shows up only after a retry.
     */
    private final List<GHData> results = new ArrayList<>();

    private GHAction post(GHPostBean bean) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GHAction action = new GHAction(app);
        // The tip dialogs that the tests read are shown on this activity.
        action.setObjectActivity(screen);
        action.addObserver((o, arg) -> results.add((GHData) arg));
        action.jsonRequest(bean);
        waitFor(() -> !results.isEmpty());
        return action;
    }

    private GHPostBean unknownOrder(boolean handlerError) {
        GHPostBean bean = new GHPostBean("https://pay.gameportal.example/google/pay", 704,
                Collections.singletonMap("gdOrderid", "nope"));
        // With true, GHAction handles the error code itself: the result fails and a tip names it.
        // With false, the reply goes to the caller as a success with the code in its data.
        bean.setHandlerError(handlerError);
        return bean;
    }

    @Test
    public void errorCodeIsAFailureWithATipUnlessTheCallerHandlesIt() {
        post(unknownOrder(true));
        assertFalse(results.get(0).isSuccess());
        assertEquals("order not found code:2505", tip());

        results.clear();
        // This drops the first case's dialog, so a null tip() below really means the second case
        // showed none.
        ShadowDialog.reset();
        post(unknownOrder(false));
        assertTrue(results.get(0).isSuccess());
        assertEquals(2505, results.get(0).getData().get("code"));
        assertNull(tip());
    }

    @Test
    public void noReplyFailsAndItsTipRetries() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port. Closing the socket leaves nothing listening there, so
        // the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(GHAction.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        try {
            post(unknownOrder(true));
        } finally {
            System.setProperty(GHAction.SERVER_PROPERTY, server.baseUrl());
        }
        assertFalse(results.get(0).isSuccess());
        assertTrue(tip().contains("Connection refused"));
        // The positive button sends the same request again. The real server is back by then, so
        // the second result carries a code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1).getData().containsKey("code"));
    }
}
