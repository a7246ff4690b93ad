/*
 * Numeric error codes, each constant named after its own value. The values are not contiguous (107
 * to 110, 123 and 135 to 149 are absent), so check a code against this list rather than a range.
 * These are package-private compile-time constants, which Java copies into the classes that use
 * them. After changing a value, recompile those classes.
 */
package LanneTro;

/**
 * List of error codes.
 */
public class ErrorCodes3
{
	static final int		ERROR_100				= 100;

	static final int		ERROR_101				= 101;

	static final int		ERROR_102				= 102;

	static final int		ERROR_103				= 103;

	static final int		ERROR_104				= 104;

	static final int		ERROR_105				= 105;

	static final int		ERROR_106				= 106;

	static final int		ERROR_111				= 111;

	static final int		ERROR_112				= 112;

	static final int		ERROR_113				= 113;

	static final int		ERROR_114				= 114;

	static final int		ERROR_115				= 115;

	static final int		ERROR_116				= 116;

	static final int		ERROR_117				= 117;
	
	static final int		ERROR_118				= 118;

	static final int		ERROR_119				= 119;

	static final int		ERROR_120				= 120;

	static final int		ERROR_121				= 121;

	static final int		ERROR_122				= 122;

	static final int		ERROR_124				= 124;

	static final int		ERROR_125				= 125;

	static final int		ERROR_126				= 126;

	static final int		ERROR_127				= 127;

	static final int		ERROR_128				= 128;

	static final int		ERROR_129				= 129;

	static final int		ERROR_130				= 130;

	static final int		ERROR_131				= 131;

	static final int		ERROR_132				= 132;

	static final int		ERROR_133				= 133;

	static final int		ERROR_134				= 134;

	static final int		ERROR_150				= 150;

	static final int		ERROR_151				= 151;

	static final int		ERROR_152				= 152;

	static final int		ERROR_153				= 153;

	static final int		ERROR_154				= 154;

	static final int		ERROR_155				= 155;

	static final int		ERROR_156				= 156;

	static final int		ERROR_199				= 199;

	static final int		ERROR_250				= 250;

	static final int		ERROR_300				= 300;

	static final int		ERROR_301				= 301;

}
