/*
 * Builds a four-character code from the upper-cased text. The first character is kept as is,
 * digits follow for the letters after it, and '0' pads the rest. Null or empty input yields
 * "0000".
 */
package LanneTro;

/**
 * SOUNDEX function returns the four character Soundex code of a string.
 *
 */
public class SoundexFunction extends AbstractFunction {

    /**
     * SOUNDEX
     */
    public SoundexFunction() {
        super( "SOUNDEX", 12, 1, 1 ); //$NON-NLS-1$
    }

    @Override
    public Object evaluate( Object[] args ) throws Exception {

        checkArgCount( args );

        if( args[0] == null ) {
            return "0000"; //$NON-NLS-1$
        }

        // The first letter is kept even if it is not a letter.
        String string = sharedRegistry.toText( args[0], (String) null ).toUpperCase();

        // An empty text also gives "0000".
        if( string.length() == 0 ) {
            return "0000"; //$NON-NLS-1$
        }

        String code = "" + string.charAt( 0 );

        // Each mapped letter adds one digit. Unmapped characters (vowels, H, W, Y, digits) add
        // nothing, and repeated digits are not merged. For example, "LLOYD" keeps L, maps L to 4,
        // skips O and Y, and maps D to 3, giving "L43".
        for( int i = 1; i < string.length() && code.length() < 4; i++ ) {
            switch( string.charAt( i ) ) {
                case 'B':
                case 'F':
                case 'P':
                case 'V':
                    code += '1';

                break;
                case 'C':
                case 'G':
                case 'J':
                case 'K':
                case 'Q':
                case 'S':
                case 'X':
                case 'Z':
                    code += '2';

                break;
                case 'D':
                case 'T':
                    code += '3';

                break;
                case 'L':
                    code += '4';

                break;
                case 'M':
                case 'N':
                    code += '5';

                break;
                case 'R':
                    code += '6';

                break;
            }
        }

        // Short codes are padded, so "L43" becomes "L430".
        while( code.length() < 4 )
        {
            code += '0';
        }

        return code;
    }

}
