/*
 * Stand-in for the Getui push SDK's GTTransmitMessage (com.igexin.sdk.message): a transmitted
 * (pass-through) message and its payload bytes.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final byte[] mPayload;

    public GTTransmitMessage(byte[] payload) {
        mPayload = payload;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
