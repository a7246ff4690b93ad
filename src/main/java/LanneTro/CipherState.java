package LanneTro;

/**
 * Wraps a cipher together with a mode, a started flag and a running counter.
 */
class CipherState {
    public CipherSuiteSpec cipher;
    private int mode;
    private boolean started = false;
    private long counter = 0L;

    public void initCipher(int cipherType) throws Exception {
        this.cipher = CipherSuiteSpec.forType(cipherType);
    }

    public void setCipher(CipherSuiteSpec cipher) throws Exception {
        // Stores a copy, so later changes to the caller's cipher do not affect this state.
        this.cipher = cipher.copy();
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    /**
     * Marks the state as started and restarts the counter at zero.
     */
    public void reset() {
        this.started = true;
        this.counter = 0L;
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Returns the current value, then increments it; the first call after reset gives 0.
     */
    public long nextCounter() {
        return this.counter++;
    }

    public void processUpdate(byte[] data) throws QueryException {
        this.cipher.update(data);
    }

    public void setKeyAndIv(byte[] key, byte[] iv) throws QueryException {
        this.cipher.setKeyAndIv(key, iv);
    }

    public byte[] doFinal() throws QueryException {
        return this.cipher.doFinal();
    }

    public void setAad(byte[] aad) {
        this.cipher.updateAad(aad);
    }

    public byte[] getTag() {
        return this.cipher.getTag();
    }
}
