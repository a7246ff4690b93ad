/*
 * Builds a four-character Soundex code: the uppercased first character followed by digits for the
 * consonants after it, padded with '0'. describe returns the markup text that documents its single
 * input.
 */
package LanneTro;

/**
 * Computes the four-character Soundex code of a string.
 */
public class SoundexFunction2 extends FunctionBase implements FunctionDescriptor {
  @Override
  public String describe() {
    return "<rsb:info title='SOUNDEX(character_expression)' desc='Returns the four-character Soundex code, based on how the string sounds when spoken.'><ns prefix=SqlString" +
        "         name=http://www.vendor.example/formatters/string /><input name='character_express" +
        "ion' desc='The alphanumeric expression of character data.' req=true /><output desc='T" +
        "he four-character Soundex code.'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] params) throws FunctionException {
    // The call fails unless there is exactly one parameter.
    if (params.length != 1) {
      throw ErrorFactory2.create(StringUtil.nameOf(this), "You must set one parameter.");
    }

    // A null or empty input gives "0000".
    if (params[0] == null || params[0].isEmpty()) {
      return "0000";
    }

    // Uppercasing lets the uppercase-only case labels match lowercase input, and the result is
    // written back into the caller's array.
    params[0] = params[0].toUpperCase();

    String code = "" + params[0].charAt(0);
    // The loop stops once four characters are built; for example, "ROBERT" gives R, then O is
    // skipped, B adds 1, E is skipped, R adds 6, and T adds 3, for "R163".
    for (int i = 1; i < params[0].length() && code.length() < 4; i++) {
      // Characters with no case (vowels, H, W, Y, digits) add nothing.
      switch (params[0].charAt(i)) {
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
      }
    }
    // Short results are padded; for example, "LEE" adds no digits and becomes "L000".
    while (code.length() < 4) {
      code += '0';
    }
    return code;
  }
}
