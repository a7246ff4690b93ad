package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class TokenManager extends AbstractTokenManager {

    /**
     * Registers this manager as the inflater's input source, so inflater must not be null.
     */
    public TokenManager(InputStream in, InflaterStream inflater, int highLimit, int lowLimit, boolean isServer) {
        super(in, inflater, highLimit, lowLimit, isServer);
        inflater.setSource(this);
    }

    /**
     * Feeds the next chunk of input to the decoder and discards any IOException, so a failed read is silent.
     */
    public void restart() {
        try {
            fill();
        } catch (IOException e) {
        }
    }
}
