package polls;

/**
 * Told when the stored polls have changed.
 */
public interface PollListener {
    void refreshPolls();
}
