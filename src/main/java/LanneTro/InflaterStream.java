/*
 * Runs an InflateReader as a resumable state machine. decode is called again and again: it returns
 * true when the stream has ended and false when it needs more input or more output room. The
 * reader is built on the first call that finds input, from the source set by setSource, and finish
 * forces the end state.
 */
package LanneTro;

class InflaterStream extends GzipDecoder {
    private InflateReader reader = null;
    private TokenManager source = null;
    private BitReaderInputStream decoder = null;
    protected static final int STATE_READY = 1;
    protected static final int STATE_FINISH = 14;

    public InflaterStream() {
    }

    @Override
    protected boolean decode() {
        try {
            switch(this.state) {
                // Waits for at least one input byte before building the reader, then falls through
                // into state 1 on the same call.
                case 0:
                    if (this.input.bytesAvailable() < 1) {
                        return false;
                    }

                    this.decoder = new BitReaderInputStream(this.input, this.source);
                    this.reader = new InflateReader(this.decoder);
                    this.reader.initialize();
                    this.state = 1;
                case 1:
                    while(true) {
                        // Copies decoded bytes only while output has room; a full output returns
                        // false so the caller can drain it and call again.
                        while(this.output.remaining() > 0) {
                            int c = this.reader.read();
                            if (c == -1) {
                                this.state = 7;
                                return true;
                            }

                            this.output.write(c);
                        }

                        return false;
                    }
                case 7:
                    return false;
                case 14:
                    this.state = 7;
                    return true;
                default:
                    throw new ServiceException(199, "End of case statement!");
            }
        } catch (ServiceException ex) {
            // Code 130 ends this call with false instead of propagating; any other service code is
            // rethrown unchanged.
            if (ex.getCode() == 130) {
                return false;
            } else {
                throw ex;
            }
        } catch (Exception e) {
            throw new ServiceException(104, "Error decoding compressed data.");
        }
    }

    @Override
    public void finish() {
        this.state = 14;
    }

    public void setSource(TokenManager value) {
        this.source = value;
    }
}
