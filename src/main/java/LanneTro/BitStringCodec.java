/*
 * Encodes text into a packed bit stream and decodes it back, using a fixed table that pairs each
 * character from space to tilde with a code word stored as one byte per bit. The tables are built
 * once, through the static initializer of initialized, and every method shares them. encode looks
 * up each character in symbols, copies the matching code word's bits into bytes starting from the
 * most significant bit, and pads the last byte with 1 bits. decode unpacks bytes the same way and
 * hands the growing bit prefix to the CodeTrie held in bitWriter after every bit.
 */
package LanneTro;

import java.util.Vector;

public class BitStringCodec
{
    /**
     * Runs initTables during class initialization, before the declarations below. Those fields
     * must stay without initializers, because an initializer such as = null or = new Vector()
     * would run after initTables and replace the tables it built.
     */
    private static boolean initialized = initTables();
    
    /**
     * Code words, one per symbol and in the same order, so codeWords.get(i) encodes
     * symbols.get(i); each element of a code word is one bit.
     */
    private static Vector codeWords;
    private static Vector symbols;
    /**
     * Consulted only by decode, after every single bit read from the input.
     */
    private static CodeTrie bitWriter;

    /**
     * The first call, made by the field initializer, sees initialized at its default false and
     * builds all three structures; any later call returns true at once without rebuilding them.
     */
    static boolean initTables()
    {
        if ( initialized ) {
            return initialized;
        }
        initialized = true;
        
        codeWords = new Vector();
        symbols = new Vector();
        
        // Entries are matched to symbols purely by position, so adding, removing or reordering one
        // here must be mirrored in the symbols list below, or every later symbol gets the wrong
        // code word.
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );
        codeWords.add( new byte[]{} );

        // A character's position in this list is the index encode uses to pick its code word.
        symbols.add( Character.valueOf(' ') );
        symbols.add( Character.valueOf('!') );
        symbols.add( Character.valueOf('\"') );
        symbols.add( Character.valueOf('#') );
        symbols.add( Character.valueOf('$') );
        symbols.add( Character.valueOf('%') );
        symbols.add( Character.valueOf('&') );
        symbols.add( Character.valueOf('\'') );
        symbols.add( Character.valueOf('(') );
        symbols.add( Character.valueOf(')') );
        symbols.add( Character.valueOf('*') );
        symbols.add( Character.valueOf('+') );
        symbols.add( Character.valueOf(',') );
        symbols.add( Character.valueOf('-') );
        symbols.add( Character.valueOf('.') );
        symbols.add( Character.valueOf('/') );
        symbols.add( Character.valueOf('0') );
        symbols.add( Character.valueOf('1') );
        symbols.add( Character.valueOf('2') );
        symbols.add( Character.valueOf('3') );
        symbols.add( Character.valueOf('4') );
        symbols.add( Character.valueOf('5') );
        symbols.add( Character.valueOf('6') );
        symbols.add( Character.valueOf('7') );
        symbols.add( Character.valueOf('8') );
        symbols.add( Character.valueOf('9') );
        symbols.add( Character.valueOf(':') );
        symbols.add( Character.valueOf(';') );
        symbols.add( Character.valueOf('<') );
        symbols.add( Character.valueOf('=') );
        symbols.add( Character.valueOf('>') );
        symbols.add( Character.valueOf('?') );
        symbols.add( Character.valueOf('@') );
        symbols.add( Character.valueOf('A') );
        symbols.add( Character.valueOf('B') );
        symbols.add( Character.valueOf('C') );
        symbols.add( Character.valueOf('D') );
        symbols.add( Character.valueOf('E') );
        symbols.add( Character.valueOf('F') );
        symbols.add( Character.valueOf('G') );
        symbols.add( Character.valueOf('H') );
        symbols.add( Character.valueOf('I') );
        symbols.add( Character.valueOf('J') );
        symbols.add( Character.valueOf('K') );
        symbols.add( Character.valueOf('L') );
        symbols.add( Character.valueOf('M') );
        symbols.add( Character.valueOf('N') );
        symbols.add( Character.valueOf('O') );
        symbols.add( Character.valueOf('P') );
        symbols.add( Character.valueOf('Q') );
        symbols.add( Character.valueOf('R') );
        symbols.add( Character.valueOf('S') );
        symbols.add( Character.valueOf('T') );
        symbols.add( Character.valueOf('U') );
        symbols.add( Character.valueOf('V') );
        symbols.add( Character.valueOf('W') );
        symbols.add( Character.valueOf('X') );
        symbols.add( Character.valueOf('Y') );
        symbols.add( Character.valueOf('Z') );
        symbols.add( Character.valueOf('[') );
        symbols.add( Character.valueOf('\\') );
        symbols.add( Character.valueOf(']') );
        symbols.add( Character.valueOf('^') );
        symbols.add( Character.valueOf('_') );
        symbols.add( Character.valueOf('`') );
        symbols.add( Character.valueOf('a') );
        symbols.add( Character.valueOf('b') );
        symbols.add( Character.valueOf('c') );
        symbols.add( Character.valueOf('d') );
        symbols.add( Character.valueOf('e') );
        symbols.add( Character.valueOf('f') );
        symbols.add( Character.valueOf('g') );
        symbols.add( Character.valueOf('h') );
        symbols.add( Character.valueOf('i') );
        symbols.add( Character.valueOf('j') );
        symbols.add( Character.valueOf('k') );
        symbols.add( Character.valueOf('l') );
        symbols.add( Character.valueOf('m') );
        symbols.add( Character.valueOf('n') );
        symbols.add( Character.valueOf('o') );
        symbols.add( Character.valueOf('p') );
        symbols.add( Character.valueOf('q') );
        symbols.add( Character.valueOf('r') );
        symbols.add( Character.valueOf('s') );
        symbols.add( Character.valueOf('t') );
        symbols.add( Character.valueOf('u') );
        symbols.add( Character.valueOf('v') );
        symbols.add( Character.valueOf('w') );
        symbols.add( Character.valueOf('x') );
        symbols.add( Character.valueOf('y') );
        symbols.add( Character.valueOf('z') );
        symbols.add( Character.valueOf('{') );
        symbols.add( Character.valueOf('|') );
        symbols.add( Character.valueOf('}') );
        symbols.add( Character.valueOf('~') );
                
        bitWriter = new CodeTrie();
        return initialized;        
    }
    
    public static int getCodeCount() {
        return codeWords.size();
    }
    
    /**
     * Returns the stored array itself, so writing into it changes the table for every later
     * encode; an index outside 0 to getCodeCount()-1 makes Vector.get throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] getCode(int index) {
        return (byte[])codeWords.get( index );
    }
    
    /**
     * Uses the same index range as getCode, and the same index gives the symbol that code word
     * encodes.
     */
    public static char getSymbol(int index) {
        return ((Character)symbols.get( index )).charValue();
    }

    /**
     * Empty input yields an empty array, because count stays 0 and no padding byte is written.
     */
    public static byte[] encode(String input)
    {
        ByteAccumulator output = new ByteAccumulator();
        
        // buffer collects the bits of the current output byte from the top bit down; count is the
        // number of bits already placed in it.
        byte        buffer = 0;
        int         count = 0;
        
        for ( int i = 0; i < input.length(); i++ )
        {
            // indexOf scans the symbol list linearly; characters missing from the table, such as a
            // tab, a newline or any non-ASCII character, are dropped silently rather than
            // rejected.
            int index = symbols.indexOf( Character.valueOf( input.charAt( i ) ) );
            
            if ( index < 0 ) {
                continue;
            }
            
            byte[] stream = (byte[])codeWords.get( index );
            for ( int j = 0; j < stream.length; j++ )
            {
                // Only the value 1 sets a bit; 0 or any other value leaves the position clear, but
                // it still advances count.
                if ( stream[ j ] == 1)
                {
                    // Positions run from the most significant bit down: count 0 sets 0x80 and
                    // count 7 sets 0x01. The compound |= narrows the int back to byte and keeps
                    // the bit pattern, so 0x80 becomes -128.
                    buffer |= ( 1 << ( 7 - (count % 8) ) );
                }
                
                // count is reset to 0 along with buffer, so count % 8 always equals count here and
                // stays between 0 and 7.
                if ( ++count % 8 == 0 )
                {
                    output.write( buffer );
                    buffer = 0; count = 0;
                }
            }
        }
        
        // Pad the last partial byte with 1 bits and write it
        if ( count % 8 != 0 )
        {
            // Example: after the three bits 1, 0, 1 the buffer is 0xA0 and count is 3; this loop
            // sets positions 3 to 7 (0x1F), which gives 0xBF.
            for ( int i = count; i < 8; i++ ) {
                buffer |= ( 1 << ( 7 - i ) );
            }
            output.write( buffer );
        }
        
        return output.toByteArray();
    }
    
    /**
     * Each input byte becomes eight bits, top bit first, appended one at a time as the values 0 or
     * 1, the same one-byte-per-bit form the code words use.
     */
    public static String decode(byte[] stream)
    {
        StringBuffer output = new StringBuffer();
        
        ByteAccumulator buffer = new ByteAccumulator();
        
        for ( int i = 0; i < stream.length; i++ )
        {
            for ( int j = 0; j < 8; j++)
            {
                if ( ( stream[ i ] & ( 1 << ( 7 - j ) ) ) > 0 )
                {
                    buffer.write( 1 );
                }
                else {
                    buffer.write( 0 );
                }
                
                // After each bit the whole pending prefix goes to bitWriter together with output;
                // when it returns true the prefix is discarded and a new one starts. Bits still
                // pending after the last byte, such as encode's padding, are not passed on again
                // and are lost.
                if ( BitStringCodec.bitWriter.decode( buffer.toByteArray(), output ) )
                {
                    buffer = new ByteAccumulator();
                }
            }
        }
        
        return output.toString();
    }
}
