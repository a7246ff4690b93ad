/*
 * XORs each 8-byte working block with the keystream of an Rc4Cipher7 keyed by the first array; the
 * second array and both counts go to BlockCipherMode5.
 */
package LanneTro;

class ScriptStream extends BlockCipherMode5 {
    private Rc4Cipher7 engine = new Rc4Cipher7();
    
    ScriptStream(final byte[] array, final byte[] array2, final int n, final int n2) {
        super(array2, 8, 8, n, n2);
        engine.setKey(array);
        direct = true;
        started = true;
        finished = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        XorKeystreamCipher.xorInPlace(workingBlock, engine);
    }
}
