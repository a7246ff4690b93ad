package GardeZa;

/**
 * An optional element: when the data holds another tag it is taken as absent. Once decoded it
 * keeps the content bytes as the base reads them.
 */
class AsyncFlushTask extends ByteFilter2 {
    public AsyncFlushTask() {
        this.setRequired(false);
    }

    @Override
    public void postDecode() throws CodedException2 {
        super.postDecode();
    }
}
