/*
 * Extends DefaultBrarotroRTC so that connecting happens during construction: the context and the
 * incoming-call listeners are stored, then the token string is wrapped in an AccessToken and
 * passed to connect. The shorter constructors pass null for whichever listener kind is not given.
 */
package com.brarotro.webrtc.sdk.impl;

import android.content.Context;

import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;

public class ActiveConnectionBrarotroRTC extends DefaultBrarotroRTC {
    public ActiveConnectionBrarotroRTC(String accessToken, Context context,
                                      IncomingApplicationCallEventListener incomingApplicationCallEventListener,
                                      IncomingCallEventListener incomingCallEventListener) {
        super();
        setContext(context);
        this.incomingApplicationCallEventListener = incomingApplicationCallEventListener;
        this.incomingCallEventListener = incomingCallEventListener;
        // Runs after the context and listeners are assigned, so they are already set if connect
        // uses them.
        connect(new AccessToken(accessToken));
    }

    public ActiveConnectionBrarotroRTC(String accessToken, Context context, IncomingApplicationCallEventListener listener) {
        // The incoming call listener is left null.
        this(accessToken, context, listener, null);
    }

    public ActiveConnectionBrarotroRTC(String accessToken, Context context, IncomingCallEventListener listener) {
        // The incoming application call listener is left null.
        this(accessToken, context, null, listener);
    }
}
