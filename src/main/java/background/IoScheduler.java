package background;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/** The Rx scheduler for blocking work (network, disk). */
public class IoScheduler {

    public static Scheduler get() {
        return Schedulers.io();
    }
}
