/*
 * Callback interface that receives results as a blob with lengths, string tokens with quote flags,
 * a range, mode flags or a code.
 */
package LanneTro;

public interface ResultSink2 {

    public void onBlob(byte[] data,String mode,long averageLen,int totalLen);


    public void onStrings(String[] tokens,boolean[] quoted);

    public void onRange(String base,int shardIndex,int len,String range,boolean[] indexes );

    public void onFlags(int mode,boolean[] indexes);

    public void onCode(int code);
}
