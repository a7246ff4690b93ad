package LanneTro;

import java.util.ArrayList;
import java.util.List;

class ChainedHandler implements Handler {
    private List<Handler> handlers = new ArrayList<>();

    public ChainedHandler(Handler h, Handler h2) {
        this.handlers.add(h);
        this.handlers.add(h2);
    }

    @Override
    public void process(ChainHolder s) throws Exception {
        if (this.handlers != null) {
            ColumnInfo2[] mainCerts = null;
            ChainHolder current = new ChainHolder(s.keyInfo, s.certificates);
            for (Handler h : this.handlers) {
                h.process(current);
                if (current.extraCertificates != null) {
                    mainCerts = current.extraCertificates;
                    current = new ChainHolder(s.keyInfo, mainCerts);
                } else {
                    current = new ChainHolder(s.keyInfo, current.certificates);
                }
            }
            s.extraCertificates = mainCerts;
        }
    }

    @Override
    public void prepare(ChainHolder s) throws Exception {
        if (this.handlers != null && this.handlers.size() > 0) {
            this.handlers.get(0).process(s);
        }
    }
}
