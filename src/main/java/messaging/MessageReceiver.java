package messaging;

/** A screen (dialog fragment) that takes the app's messages itself instead of a toast. */
public interface MessageReceiver {
    void receive(String message, Object extra);
}
