/*
 * Compiles a regex after mapping its own option bits onto java.util.regex flags.
 */
package LanneTro;

import java.util.regex.Pattern;

class RegexMatcher {
  private int flags = 0;
  
  private Pattern pattern = null;
  
  public RegexMatcher(String regex) { this(regex, 0); }
  
  public RegexMatcher(String regex, int options) {
    this.flags = 0;
    // Bit 0x1 maps to DOTALL (0x20), and otherwise bit 0x2 maps to MULTILINE (0x8). The two are
    // exclusive, so 0x1 wins.
    if ((options & 0x1) == 1) {
      this.flags |= 0x20;
    } else if ((options & 0x2) == 2) {
      this.flags |= 0x8;
    } 
    // Bit 0x4 maps to CASE_INSENSITIVE (0x2).
    if ((options & 0x4) == 4)
      this.flags |= 0x2; 
    this.pattern = Pattern.compile(regex, this.flags);
  }
  
  public boolean matches(String string) { return this.pattern.matcher(string).matches(); }
  
  public RegexScanner matcher(String chars) { return new RegexScanner(chars, this.pattern.matcher(chars)); }
}
