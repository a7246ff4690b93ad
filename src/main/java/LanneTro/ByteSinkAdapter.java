/*
 * Copies each byte chunk reported through fireProgress into an attached TextBuffer3, and keeps
 * streaming on only while one is attached; reset closes the streams, then detaches the buffer.
 */
package LanneTro;

class ByteSinkAdapter extends ArchiveDecompressor
{
    TextBuffer3 sink = null;

    public ByteSinkAdapter(Object session, Object sslMediator)
    {
        super(session,sslMediator);
    }

    public void setSink(TextBuffer3 sink)
    {
        this.sink = sink;
        setStreaming((this.sink != null));
    }

    public void reset()
    {
        closeStreams();
        setSink((TextBuffer3) null);
    }

    @Override
    protected void fireProgress(byte[] value, String currentFolder, long bytesAddedTillNow, int step)
    {
        if (sink != null)
            sink.append(value);
    }

}
