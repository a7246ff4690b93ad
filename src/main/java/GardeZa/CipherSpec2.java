/*
 * Cipher settings that pick an algorithm id and apply a matching default key size, plus a
 * TeaAlgorithm option for the round count.
 */
package GardeZa;

public class CipherSpec2 extends CipherStream4 {

    public CipherSpec2(Object first, Object second) {
        super(first, second, 0);
    }

    public void applyPadding(int value) {
        // Work happens only when the id changes, so repeating the current id keeps any key size
        // set since.
        if (getAlgorithmId() != value) {
            setAlgorithmId(value);
            initAlgorithm();
            closeStreams();
        }
    }

    public int openStreams() {
        return getAlgorithmId();
    }

    @Override
    protected String handleConfigProperty(KeyValueOption property) throws CodedException2 {
        if (property.matches("TeaAlgorithm")) {
            // A flag-style query returns the current rounds as text; otherwise the integer value
            // is stored and an empty string returned.
            if (property.isFlag()) {
                return "" + getTeaRounds();
            }
            setTeaRounds(property.getInt());
            return "";
        }
        return super.handleConfigProperty(property);
    }

    // Applies the default key size for the selected algorithm.
    public void closeStreams() {
        // For example, id 5 sets 128; ids without a case leave the key size untouched.
        switch (openStreams()) {
        case 1:
            setKeySize(448);
            break;
        case 5:
            setKeySize(128);
            break;
        case 6:
            setKeySize(2048);
            break;
        case 8:
            setKeySize(192);
            break;
        default:
            break;
        }
    }
}
