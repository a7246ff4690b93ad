/*
 * Holds a single signing algorithm as an integer id and maps it to and from the alg names: HS256,
 * HS384 and HS512 are ids 0 to 2, the RS names 3 to 5, the ES names 6 to 8, the PS names 9 to 11,
 * and none is 12. An unrecognised name stores -1, which maps back to an empty name and makes every
 * family check false. The predicates group ids by family, and addHeaders writes the current name
 * as the "alg" header through the base class.
 */
package LanneTro;

import java.util.Vector;

/**
 * Individual instances of this class control a single signing algorithm.
 */
class SigningAlgorithm extends JoseBase {

    /**
     * The algorithm used to sign the message, or -1 if unrecognized.
     */
    private int algorithmId;

    public SigningAlgorithm() {
        reset();
    }

    public int getAlgorithmId() {
        return algorithmId;
    }

    public void setAlgorithmId(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public String getAlgorithmName() {
        return algorithmNameFromId(algorithmId);
    }

    public void setAlgorithmName(String name) {
        // Any name not in the list stores -1 rather than failing.
        this.algorithmId = algorithmIdFromName(name);
    }

    /**
     * Resets all of the signing state for the signing algorithm.
     */
    @Override
    public void reset() {
        super.reset();
        // Id 0 is HS256, so a new or reset instance counts as HMAC until another algorithm is set.
        this.algorithmId = 0;
    }

    public boolean isHmac() {
        return algorithmId == 0 || algorithmId == 1 || algorithmId == 2;
    }

    public boolean isRsa() {
        return algorithmId == 3 || algorithmId == 4 || algorithmId == 5
                || algorithmId == 9 || algorithmId == 10 || algorithmId == 11;
    }

    public boolean isEcdsa() {
        return algorithmId == 6 || algorithmId == 7 || algorithmId == 8;
    }

    public boolean isNone() {
        return algorithmId == 12;
    }

    /**
     * Ids 9 to 11 are the PS names and are also counted by isRsa; this check matches only those
     * ids.
     */
    public boolean isPss() {
        return algorithmId == 9 || algorithmId == 10 || algorithmId == 11;
    }

    @Override
    protected void addHeaders(Vector headers) {
        // When the id is -1 or out of range, the name and thus the alg value are an empty string.
        addHeaderTo(headers, "alg", getAlgorithmName(), 2);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private static int algorithmIdFromName(String name) {
        TextBuilder tb = new TextBuilder();
        tb.setText(name);

        if (tb.matches("HS256"))
            return 0;

        if (tb.matches("HS384"))
            return 1;

        if (tb.matches("HS512"))
            return 2;

        if (tb.matches("RS256"))
            return 3;

        if (tb.matches("RS384"))
            return 4;

        if (tb.matches("RS512"))
            return 5;

        if (tb.matches("ES256"))
            return 6;

        if (tb.matches("ES384"))
            return 7;

        if (tb.matches("ES512"))
            return 8;

        if (tb.matches("PS256"))
            return 9;

        if (tb.matches("PS384"))
            return 10;

        if (tb.matches("PS512"))
            return 11;

        if (tb.matches("none"))
            return 12;

        // -1 marks an unknown name; algorithmNameFromId turns it into an empty string.
        return -1;
    }

    private static String algorithmNameFromId(int algorithmId) {
        switch (algorithmId) {
            case 0:
                return "HS256";

            case 1:
                return "HS384";

            case 2:
                return "HS512";

            case 3:
                return "RS256";

            case 4:
                return "RS384";

            case 5:
                return "RS512";

            case 6:
                return "ES256";

            case 7:
                return "ES384";

            case 8:
                return "ES512";

            case 9:
                return "PS256";

            case 10:
                return "PS384";

            case 11:
                return "PS512";

            case 12:
                return "none";

            default:
                return "";
        }
    }
}
