package com.melvovio.app.utils;

/** A message for the user, delivered through RxHelper. */
public class MessageData {
    private final String message;

    public MessageData(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
