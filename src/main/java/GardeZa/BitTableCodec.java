/*
 * Keeps two parallel static tables, filled once when the class loads, that pair each of 95
 * characters with a variable-length bit code stored one bit per byte, and uses them to pack text
 * into bytes and back. encode finds each character's index in symbols, appends the code at the
 * same index in codes most significant bit first, and pads the final byte with 1 bits. decode
 * unpacks bytes bit by bit into a growing buffer and offers the whole buffer to decoder.tryDecode
 * after every bit, starting a fresh buffer whenever that call returns true. Entry i of codes
 * belongs to entry i of symbols, so both lists must be edited together.
 */
package GardeZa;

import java.util.Vector;

public class BitTableCodec {

	/**
	 * Runs initialize while the class loads, before the fields below are reached; they carry no
	 * initializers, so the tables it fills survive, whereas giving codes, symbols or decoder an
	 * initializer would reset them after this call.
	 */
	private static boolean initialized = initialize();

	private static Vector codes;
	private static Vector symbols;
	private static PrefixTree decoder;

	/**
	 * On the class-load call initialized is still false, so the tables are built; it is set to
	 * true here and then assigned the returned true, so any later call returns at once without
	 * rebuilding.
	 */
	static boolean initialize() {
		if (initialized)
			return initialized;

		initialized = true;

		codes = new Vector();
		symbols = new Vector();

		// The HPACK (RFC 7541, appendix B) codes of the printable ASCII characters, one bit a byte,
		// in the order of the symbols below.
		codes.add(new byte[] {0, 1, 0, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 0, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 0, 0, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1});
		codes.add(new byte[] {0, 1, 0, 1, 0, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 0, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 0, 0, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 0, 1, 0});
		codes.add(new byte[] {0, 1, 0, 1, 1, 0});
		codes.add(new byte[] {0, 1, 0, 1, 1, 1});
		codes.add(new byte[] {0, 1, 1, 0, 0, 0});
		codes.add(new byte[] {0, 0, 0, 0, 0});
		codes.add(new byte[] {0, 0, 0, 0, 1});
		codes.add(new byte[] {0, 0, 0, 1, 0});
		codes.add(new byte[] {0, 1, 1, 0, 0, 1});
		codes.add(new byte[] {0, 1, 1, 0, 1, 0});
		codes.add(new byte[] {0, 1, 1, 0, 1, 1});
		codes.add(new byte[] {0, 1, 1, 1, 0, 0});
		codes.add(new byte[] {0, 1, 1, 1, 0, 1});
		codes.add(new byte[] {0, 1, 1, 1, 1, 0});
		codes.add(new byte[] {0, 1, 1, 1, 1, 1});
		codes.add(new byte[] {1, 0, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 0, 0, 0, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0});
		codes.add(new byte[] {1, 0, 0, 0, 0, 1});
		codes.add(new byte[] {1, 0, 1, 1, 1, 0, 1});
		codes.add(new byte[] {1, 0, 1, 1, 1, 1, 0});
		codes.add(new byte[] {1, 0, 1, 1, 1, 1, 1});
		codes.add(new byte[] {1, 1, 0, 0, 0, 0, 0});
		codes.add(new byte[] {1, 1, 0, 0, 0, 0, 1});
		codes.add(new byte[] {1, 1, 0, 0, 0, 1, 0});
		codes.add(new byte[] {1, 1, 0, 0, 0, 1, 1});
		codes.add(new byte[] {1, 1, 0, 0, 1, 0, 0});
		codes.add(new byte[] {1, 1, 0, 0, 1, 0, 1});
		codes.add(new byte[] {1, 1, 0, 0, 1, 1, 0});
		codes.add(new byte[] {1, 1, 0, 0, 1, 1, 1});
		codes.add(new byte[] {1, 1, 0, 1, 0, 0, 0});
		codes.add(new byte[] {1, 1, 0, 1, 0, 0, 1});
		codes.add(new byte[] {1, 1, 0, 1, 0, 1, 0});
		codes.add(new byte[] {1, 1, 0, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 0, 1, 1, 0, 0});
		codes.add(new byte[] {1, 1, 0, 1, 1, 0, 1});
		codes.add(new byte[] {1, 1, 0, 1, 1, 1, 0});
		codes.add(new byte[] {1, 1, 0, 1, 1, 1, 1});
		codes.add(new byte[] {1, 1, 1, 0, 0, 0, 0});
		codes.add(new byte[] {1, 1, 1, 0, 0, 0, 1});
		codes.add(new byte[] {1, 1, 1, 0, 0, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 0, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 0, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 0, 0, 0, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1});
		codes.add(new byte[] {0, 0, 0, 1, 1});
		codes.add(new byte[] {1, 0, 0, 0, 1, 1});
		codes.add(new byte[] {0, 0, 1, 0, 0});
		codes.add(new byte[] {1, 0, 0, 1, 0, 0});
		codes.add(new byte[] {0, 0, 1, 0, 1});
		codes.add(new byte[] {1, 0, 0, 1, 0, 1});
		codes.add(new byte[] {1, 0, 0, 1, 1, 0});
		codes.add(new byte[] {1, 0, 0, 1, 1, 1});
		codes.add(new byte[] {0, 0, 1, 1, 0});
		codes.add(new byte[] {1, 1, 1, 0, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 0, 1, 0, 1});
		codes.add(new byte[] {1, 0, 1, 0, 0, 0});
		codes.add(new byte[] {1, 0, 1, 0, 0, 1});
		codes.add(new byte[] {1, 0, 1, 0, 1, 0});
		codes.add(new byte[] {0, 0, 1, 1, 1});
		codes.add(new byte[] {1, 0, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 0, 1, 1, 0});
		codes.add(new byte[] {1, 0, 1, 1, 0, 0});
		codes.add(new byte[] {0, 1, 0, 0, 0});
		codes.add(new byte[] {0, 1, 0, 0, 1});
		codes.add(new byte[] {1, 0, 1, 1, 0, 1});
		codes.add(new byte[] {1, 1, 1, 0, 1, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 0, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 0, 0, 1});
		codes.add(new byte[] {1, 1, 1, 1, 0, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 0, 1, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1});
		codes.add(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1});

		// Characters go in as autoboxed Character values, which is what getSymbol casts back to
		// and what encode's indexOf compares against.
		symbols.add(' ');
		symbols.add('!');
		symbols.add('"');
		symbols.add('#');
		symbols.add('$');
		symbols.add('%');
		symbols.add('&');
		symbols.add('\'');
		symbols.add('(');
		symbols.add(')');
		symbols.add('*');
		symbols.add('+');
		symbols.add(',');
		symbols.add('-');
		symbols.add('.');
		symbols.add('/');
		symbols.add('0');
		symbols.add('1');
		symbols.add('2');
		symbols.add('3');
		symbols.add('4');
		symbols.add('5');
		symbols.add('6');
		symbols.add('7');
		symbols.add('8');
		symbols.add('9');
		symbols.add(':');
		symbols.add(';');
		symbols.add('<');
		symbols.add('=');
		symbols.add('>');
		symbols.add('?');
		symbols.add('@');
		symbols.add('A');
		symbols.add('B');
		symbols.add('C');
		symbols.add('D');
		symbols.add('E');
		symbols.add('F');
		symbols.add('G');
		symbols.add('H');
		symbols.add('I');
		symbols.add('J');
		symbols.add('K');
		symbols.add('L');
		symbols.add('M');
		symbols.add('N');
		symbols.add('O');
		symbols.add('P');
		symbols.add('Q');
		symbols.add('R');
		symbols.add('S');
		symbols.add('T');
		symbols.add('U');
		symbols.add('V');
		symbols.add('W');
		symbols.add('X');
		symbols.add('Y');
		symbols.add('Z');
		symbols.add('[');
		symbols.add('\\');
		symbols.add(']');
		symbols.add('^');
		symbols.add('_');
		symbols.add('`');
		symbols.add('a');
		symbols.add('b');
		symbols.add('c');
		symbols.add('d');
		symbols.add('e');
		symbols.add('f');
		symbols.add('g');
		symbols.add('h');
		symbols.add('i');
		symbols.add('j');
		symbols.add('k');
		symbols.add('l');
		symbols.add('m');
		symbols.add('n');
		symbols.add('o');
		symbols.add('p');
		symbols.add('q');
		symbols.add('r');
		symbols.add('s');
		symbols.add('t');
		symbols.add('u');
		symbols.add('v');
		symbols.add('w');
		symbols.add('x');
		symbols.add('y');
		symbols.add('z');
		symbols.add('{');
		symbols.add('|');
		symbols.add('}');
		symbols.add('~');

		decoder = new PrefixTree();

		return initialized;
	}

	/**
	 * Valid indexes for getCode and getSymbol run from 0 to this count minus one; any other index
	 * makes Vector.get throw ArrayIndexOutOfBoundsException.
	 */
	public static int getCodeCount() {
		return codes.size();
	}

	/**
	 * Returns the array held in the table itself, one 0 or 1 per bit, so changing it changes what
	 * encode emits for that symbol.
	 */
	public static byte[] getCode(int index) {
		return (byte[]) codes.get(index);
	}

	public static char getSymbol(int index) {
		return ((Character) symbols.get(index)).charValue();
	}

	/**
	 * The parameter is the text to encode. current gathers bits from its high end and n counts
	 * them; at 8 the byte is written and both reset. Characters not in symbols are skipped and
	 * vanish from the output. Example: "0" is index 16 with code 0,0,0,0,0, so n ends at 5 and
	 * padding gives the single byte 0x07; "00" gives 0x00 then 0x3F.
	 */
	public static byte[] encode(String code) {
		XmlWriter bits = new XmlWriter();
		byte current = 0;
		int n = 0;
		for (int i = 0; i < code.length(); i++) {
			int idx = symbols.indexOf(code.charAt(i));
			if (idx < 0)
				continue;

			byte[] bc = (byte[]) codes.get(idx);

			for (int p = 0; p < bc.length; p++) {
				if (bc[p] == 1)
					current |= 1 << (7 - n);
				n++;

				if (n == 8) {
					bits.write(current);
					current = 0;
					n = 0;
				}
			}
		}

		// pad the last byte with 1 bits
		if (n != 0) {
			// Sets positions n through 7 to 1; with n = 5 that adds the masks 4, 2 and 1. Input
			// that is empty or holds no known character leaves n at 0 and yields an empty array.
			for (int u = n; u < 8; u++) {
				current |= 1 << (7 - u);
			}
			bits.write(current);
		}

		return bits.toByteArray();
	}

	/**
	 * Reads each byte from its highest bit down, the order encode writes. After every bit the
	 * entire buffered prefix goes to tryDecode with the output buffer; a true result starts a new
	 * bit buffer so the next code is matched from its first bit. Bits still buffered after the
	 * last byte are not used and are dropped.
	 */
	public static String decode(byte[] bytes) {
		StringBuffer strres = new StringBuffer();
		XmlWriter cres = new XmlWriter();
		for (int p = 0; p < bytes.length; p++) {
			//to bits
			for (int u = 0; u < 8; u++) {
				// The int cast sign-extends a negative byte, but the mask keeps one bit of the low
				// eight, so bit 7 is still tested correctly.
				if (((int) bytes[p] & (1 << (7 - u))) > 0) {
					cres.write(1);
				} else {
					cres.write(0);
				}

				if (decoder.tryDecode(cres.toByteArray(), strres)) {
					cres = new XmlWriter();
				}
			}
		}

		return strres.toString();
	}

}
