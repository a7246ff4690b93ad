/*
 * Timer task that, each time the timer fires it, tells the session given at construction to close
 * its idle entries.
 */
package LanneTro;

import java.util.TimerTask;

class FlushTask extends TimerTask {
    private AbstractProtocolSession target;

    public FlushTask(AbstractProtocolSession cli) {
        target = cli;
    }

    @Override
    public void run() {
        target.closeIdleEntries();
    }
}
