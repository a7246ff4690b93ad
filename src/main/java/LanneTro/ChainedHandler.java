/*
 * Runs two DataCodec handlers one after the other over a ChainHolder. On write, each handler gets
 * a fresh holder made from the caller's keyInfo and the certificates the previous step left, so
 * extraCertificates set by one handler feed the next. The last non-null extraCertificates are
 * copied back to the caller. On read, both handlers work in turn on the caller's own holder.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class ChainedHandler implements DataCodec {
    private List<DataCodec> handlers = new ArrayList<>();

    public ChainedHandler(DataCodec h, DataCodec h2) {
        this.handlers.add(h);
        this.handlers.add(h2);
    }

    @Override
    public void writeTo(ChainHolder s) throws Exception {
        if (this.handlers != null) {
            ColumnInfo2[] mainCerts = null;
            ChainHolder current = new ChainHolder(s.keyInfo, s.certificates);
            for (DataCodec h : this.handlers) {
                h.writeTo(current);
                // A handler that leaves extraCertificates null passes on the certificates it was
                // given.
                if (current.extraCertificates != null) {
                    mainCerts = current.extraCertificates;
                    current = new ChainHolder(s.keyInfo, mainCerts);
                } else {
                    current = new ChainHolder(s.keyInfo, current.certificates);
                }
            }
            // Stays null when neither handler set extraCertificates.
            s.extraCertificates = mainCerts;
        }
    }

    @Override
    public void readFrom(ChainHolder s) throws Exception {
        if (this.handlers != null) {
            for (DataCodec h : this.handlers) {
                h.readFrom(s);
            }
        }
    }
}
