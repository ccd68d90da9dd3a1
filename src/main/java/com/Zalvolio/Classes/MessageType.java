/*
 * Maps each message type to an integer code, from SMS at 3 down to GhostText at 0.
 */
package com.Zalvolio.Classes;

public enum MessageType {
    SMS(3),
    MMS(2),
    Twilio(1),
    GhostText(0),
    ;
    private final int MessageCode;
    private MessageType(int c) {
        MessageCode = c;
    }
    public int getMessageCode() {
        return MessageCode;
    }
}
