package GardeZa;

class KeyedTask extends ModeEngine {
    private Rc4Cipher2 cipher = new Rc4Cipher2();

    KeyedTask(byte[] key, byte[] input, int mode, int lineTerminator) {
        super(input, 8, 8, mode, lineTerminator);
        this.cipher.setKey(key);
        this.streamCipher = true;
        super.processTail = true;
        super.noPadding = true;
    }

    @Override
    protected void processBlock() throws Exception {
        CipherUtil.apply(super.block, this.cipher);
    }
}
