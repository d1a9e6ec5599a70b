package com.app.ral.utils;

/**
 * EventBus message between screens, e.g. "updateScene" after the car's scenes were saved.
 */
public class MessageWrap {
    public String message;

    public MessageWrap(String message) {
        this.message = message;
    }
}
