package events;

/** Listener the application hands app-wide events to. */
public interface AppEventListener {
}
