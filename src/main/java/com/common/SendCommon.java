/*
 * Contract for sending a message identified by an int ID plus payload.
 */
package com.common;

public interface SendCommon {
    public int SendCommand(int msgId, Object data);
}
