/*
 * Maps each message direction to a stored integer code: Sent is 1, Received is 0.
 */
package com.Zalvolio.Classes;

public enum MessageDirection {
    Sent(1),
    Received(0),
    ;
    private final int DirectionCode;
    private MessageDirection(int c) {
        DirectionCode = c;
    }
    public int getDirectionCode() {
        return DirectionCode;
    }
}
