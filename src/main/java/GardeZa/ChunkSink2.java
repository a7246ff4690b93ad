package GardeZa;

public interface ChunkSink2  
{
    public abstract void init(byte data[]);

    public abstract int decode(byte data[], int offset, int length) throws ErrorUtil;

    public abstract void decodeBlock(byte data[], int offset, int length, int start, int end) throws ErrorUtil;

    public abstract void onError(ErrorUtil error);

    public abstract void finish();

    public abstract void setFinal(boolean isFinal);

    public abstract void reset();
}
