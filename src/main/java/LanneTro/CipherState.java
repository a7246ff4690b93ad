/*
 * Wraps one cipher suite together with a mode value, a started flag and a running counter. The
 * key, IV and MAC calls all forward to the held suite, so initCipher or setCipher must have set it
 * first.
 */
package LanneTro;

class CipherState {
    public TlsCipherSuite cipher;
    private int mode;
    private boolean started = false;
    private long counter = 0L;

    public void initCipher(int cipherType) throws Exception {
        this.cipher = TlsCipherSuite.createById(cipherType);
    }

    public void setCipher(TlsCipherSuite cipher) throws Exception {
        this.cipher = cipher.duplicate();
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    /**
     * Marks the state as started and restarts the counter, so the next nextCounter call returns 0.
     */
    public void reset() {
        this.started = true;
        this.counter = 0L;
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Post-increment: after a reset this hands out 0, then 1, then 2, and so on.
     */
    public long nextCounter() {
        return this.counter++;
    }

    public void processUpdate(byte[] data) throws ProcessingException {
        this.cipher.setMacKey(data);
    }

    public void setKeyAndIv(byte[] key, byte[] iv) throws ProcessingException {
        this.cipher.initialize(key, iv);
    }

    public byte[] doFinal() throws ProcessingException {
        return this.cipher.getCipherIv();
    }

    public void setAad(byte[] aad) {
        this.cipher.setMacSecret(aad);
    }

    public byte[] getTag() {
        return this.cipher.getMacSecret();
    }
}
