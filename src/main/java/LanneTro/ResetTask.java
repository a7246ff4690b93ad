package LanneTro;

/**
 * Starts not running; run() only calls finish().
 */
class ResetTask extends AbstractEncoder {
    public ResetTask() {
        running = false;
    }

    @Override
    protected void run() {
        finish();
    }
}
