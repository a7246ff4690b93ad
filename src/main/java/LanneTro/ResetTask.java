package LanneTro;

/**
 * Decoder of any tag: skips the tag check and takes on the tag read once complete.
 */
class ResetTask extends AbstractEncoder {
    public ResetTask() {
        checkTag = false;
    }

    @Override
    protected void onComplete() {
        syncTag();
    }
}
