/*
 * Splits a string into tokens on a set of delimiter characters and hands them out through
 * Enumeration, much like java.util.StringTokenizer. hasMoreTokens finds the next token start and
 * stores it in nextStart, and nextToken uses that start before scanning to the next delimiter.
 */
package LanneTro;

import java.util.Enumeration;

class DelimitedTokenizer2 implements Enumeration {

   private int position;
   private int nextStart;
   private int length;

   private String input;
   private String delimiters;

   private boolean returnDelims;
   private boolean hasCachedStart;

   /**
    * setInput keeps this flag as it is; only reset restores it to true.
    */
   private boolean skipDelims = true;

   public void setSkipDelims(boolean skipDelims)
   {
      this.skipDelims = skipDelims;
   }

   /**
    * Characters above this one cannot be delimiters, so the indexOf search is skipped for them;
    * for the default whitespace set it is the space character.
    */
   private char maxDelimChar;

   DelimitedTokenizer2() {
      reset();
   }

   public void reset() {
      this.input = "";
      this.position = 0;
      this.nextStart = -1;
      this.hasCachedStart = false;
      this.length = 0;

      this.delimiters = " \t\n\r\f";

      this.returnDelims = false;

      this.skipDelims = true;
   }

   public void setInput(String input, String delimiters) {
      this.position = 0;
      this.nextStart = -1;
      this.hasCachedStart = false;

      this.input = input;
      this.length = this.input.length();

      this.delimiters = delimiters;

      this.returnDelims = false;

      computeMaxDelim();
   }

   private void computeMaxDelim() {
      if (delimiters == null) {
         this.maxDelimChar = (char) 0;
         return;
      }

      char maxChar = (char) 0;
      for (int i = 0; i < delimiters.length(); i++) {
         char next = delimiters.charAt(i);
         if (maxChar < next) {
            maxChar = next;
         }
      }

      this.maxDelimChar = maxChar;
   }

   /**
    * Returns the first non-delimiter index at or after i, or length. With skipping off it returns
    * i unchanged, and a null delimiter set is turned into an empty one.
    */
   private int skipDelimsFrom(int i) {
      if (delimiters == null) {
         delimiters = "";
      }

      int p = i;

      if (skipDelims == false)
      {
         return p;
      }

      while (!returnDelims && p < length) {
         char nextChar = input.charAt(p);

         if (nextChar > maxDelimChar) {
            break;
         }

         if (delimiters.indexOf(nextChar) < 0) {
            break;
         }

         p++;
      }

      return p;
   }

   /**
    * Returns the index of the first delimiter at or after start, or length if none follows.
    */
   private int scanToken(int start) {
      int p = start;

      while (p < length) {
         char nextChar = input.charAt(p);

         if (nextChar <= maxDelimChar && delimiters.indexOf(nextChar) >= 0) {
            break;
         }

         p++;
      }

      if (returnDelims && start == p) {
         char nextChar = input.charAt(p);

         if (nextChar <= maxDelimChar && delimiters.indexOf(nextChar) >= 0) {
            p++;
         }
      }

      return p;
   }

   public boolean hasMoreTokens() {
      nextStart = skipDelimsFrom(position);
      return (nextStart < length);
   }

   /**
    * Past the end of the input it returns an empty string rather than throwing.
    */
   public String nextToken() {
      if (nextStart >= 0 && !hasCachedStart) {
         position = nextStart;
      } else {
         position = skipDelimsFrom(position);
      }

      hasCachedStart = false;
      nextStart = -1;

      if (position >= length) {
         return "";
      }

      int startPos = position;
      position = scanToken(position);

// Without delimiter skipping, step over the single delimiter that ends the token
      if (skipDelims == false)
      {
         // Example with skipping off and delimiter ',' on "a,,b": the tokens are "a", "" and "b",
         // and each step ends one character past its comma.
         position++;
         return input.substring(startPos, position - 1);
      } else {
         return input.substring(startPos, position);
      }
   }

   public boolean hasMoreElements() {
      return hasMoreTokens();
   }

   public Object nextElement() {
      return nextToken();
   }
}
