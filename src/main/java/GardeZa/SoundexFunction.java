/*
 * Turns a text into a four-character code. The code is the first character in upper case, then
 * digits for consonant groups among the later letters, padded with zeros.
 */
package GardeZa;

// ****************************************************************
// SoundexFunction
// Soundex function.
// ****************************************************************

public class SoundexFunction extends FunctionBase {
    // Constructor
    public SoundexFunction() {
        super("SOUNDEX", 12, 1, 1);
    }

    @Override
    public Object evaluate(Object[] args) throws Exception {
        checkArgs(args);

        // A null argument gives the all-zero code without any conversion.
        if (args[0] == null)
            return "0000";

        String sValue = Convert.toText(args[0], null);
        sValue = sValue.toUpperCase();
        // An empty text also gives "0000".
        if (sValue.length() == 0)
            return "0000";
        // The first letter is kept as it is.
        String sReturn = "" + sValue.charAt(0);

        // The loop stops once four characters are built. Vowels, H, W, Y and non-letters add
        // nothing, and repeated digits are not merged. So "ROBERT" gives R, 1 for B, 6 for R and 3
        // for T, making "R163", and "LEE" pads to "L000".
        for (int iCount = 1; iCount < sValue.length()
                && sReturn.length() < 4; iCount++) {
            switch (sValue.charAt(iCount)) {
            case 'B':
            case 'F':
            case 'P':
            case 'V':
                sReturn += '1';
                break;
            case 'C':
            case 'G':
            case 'J':
            case 'K':
            case 'Q':
            case 'S':
            case 'X':
            case 'Z':
                sReturn += '2';
                break;
            case 'D':
            case 'T':
                // Adding an int appends its decimal digit, just as the char cases do.
                sReturn += 3;
                break;
            case 'L':
                sReturn += 4;
                break;
            case 'M':
            case 'N':
                sReturn += 5;
                break;
            case 'R':
                sReturn += 6;
                break;
            }
        }

        while (sReturn.length() < 4) {
            sReturn += '0';
        }

        return sReturn;
    }
}
