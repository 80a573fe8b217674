/*
 * Pairs a call id with its correlation id; both are set once by the package-private constructor,
 * and the private setters leave no way to change them from outside.
 */
package com.brarotro.webrtc.sdk.impl.call;

public class CallIdentifier {

    private String callId;
    private String correlationId;

    CallIdentifier(String callId, String correlationId) {
    	setCallId(callId);
    	setCorrelationId(correlationId);
    }

    public String getCallId() {
        return callId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    private void setCallId(String callId) {
        this.callId = callId;
    }

    private void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

}
