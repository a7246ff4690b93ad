package GardeZa;

import java.util.Timer;

/**
 * The timer that checks a connection for idle sessions.
 */
class IdleTimer extends Timer {
    /**
     * Stops the timer; tasks already scheduled do not run again.
     */
    public void shutdown() {
        cancel();
    }
}
