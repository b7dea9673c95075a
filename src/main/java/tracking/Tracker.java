package tracking;

/** Keeps track of whether the screen that started image shares is still there; released when it is gone. */
public class Tracker {

    private volatile boolean released;

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
