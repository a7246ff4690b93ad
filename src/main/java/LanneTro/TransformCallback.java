package LanneTro;

/**
 * Callback of a StreamTransformer: it is handed each piece of transformed output and each piece
 * of input as it passes.
 */
public interface TransformCallback {

    public void onOutput(byte[] data);

    public void onInput(byte[] data);

}
