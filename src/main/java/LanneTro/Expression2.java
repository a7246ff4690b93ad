/*
 * Parses a template string into literal text pieces and bracketed formatters, then evaluates it
 * against a RequestContext. parse runs a character-by-character state machine that builds
 * FormatBuilder objects, each holding an item expression, a name expression and a chain of
 * FormatItem entries; argument texts and the name parts are themselves parsed as Expression2
 * instances. The constructor runs parse and, unless partial, finish, which checks that the text
 * ended outside any formatter and stores the trailing text. evaluate joins the literal pieces with
 * each formatter's output, while getLeadingLiteral and evaluateLeading split that result at the
 * first formatter.
 */
package LanneTro;

import java.util.Vector;

public class Expression2 {
   /**
    * All text given to parse so far, including later chunks in partial mode; shown in error
    * messages and returned by toString.
    */
   private String source = "";
   /**
    * Formatter being built between '[' and ']'; replaced by a new FormatBuilder each time one is
    * closed.
    */
   private FormatBuilder currentFormatter = null;
   /**
    * Name for the next FormatItem: the text before '(' after a pipe, or FUNC for a call written
    * directly in the name.
    */
   private String formatterName = "";
   /**
    * Argument expressions for the next FormatItem; replaced by a new Vector once an item is added,
    * so the vector just handed over is left untouched.
    */
   private Vector params = new Vector();
   private boolean hasFormatters;
   /**
    * String literals and FormatBuilder objects in source order; evaluation walks them front to
    * back.
    */
   private Vector parts;
   /**
    * Whole text when there are no formatters; set only by finish, so it stays empty until finish
    * runs.
    */
   private String literal = "";

   // states
   private static final int stateAfterFormatter = 7;

   /**
    * stateEscape and stateQuoteEscape last for one character and then return to savedState; the
    * other states persist until a structural character moves on.
    */
   private static final int stateText = 1;
   private static final int stateEscape = 2;
   private static final int stateAttrName = 8;
   private static final int stateFunc = 3;
   private static final int stateAfterQuote = 4;
   private static final int stateArgs = 5;
   private static final int stateSingleQuoted = 6;
   private static final int stateDoubleQuoted = 9;
   private static final int stateQuoteEscape = 10;

   /**
    * Count of '[' seen inside a formatter name and not yet closed; while it is above zero, '.',
    * '|', '(' and ']' are kept as part of the name text.
    */
   private int nestingDepth = 0;
   private XmlNode2 context;

   /**
    * State to return to after an escape; it is set only from stateText or from one of the quoted
    * states.
    */
   private int savedState = Expression2.stateText;
   private int state = Expression2.stateText;
   /**
    * Characters gathered since the last boundary; each structural character consumes and clears
    * it, and finish sets it to null.
    */
   private StringBuffer buffer = null;


   public Expression2(String source, XmlNode2 context) throws SourceError
   {
      this(source, context, false);
   }

   public Expression2(String source, XmlNode2 context, boolean partial) throws SourceError
   {
      hasFormatters = false;
      parts = new Vector();
      this.context = context;
      literal = "";

      buffer = new StringBuffer(source.length() + 32);
      this.parse(source);

      // With partial set, finish is skipped: the final state is not checked and text after the
      // last formatter is not added to parts.
      if (!partial)
         this.finish();
   }

   public void parse(String s) throws SourceError
   {
      // Chunks accumulate here so that error messages show everything parsed so far.
      source += s;
      char ch;
      int len = s.length();

      // short circuit for empty string
      if (len == 0)
         return;

      // Each character either causes a state change and continues, or falls out of the switch and
      // is appended to buffer; a pending escape keeps its backslash when the following character
      // has no special meaning.
      for (int i = 0; i < s.length(); i++)
      {
         ch = s.charAt(i);

         switch (ch)
         {
            case '\"':
               // Inside an argument list a double quote starts a quoted argument, and any text
               // gathered before it is discarded.
               if (state == Expression2.stateArgs)
               {
                  buffer.setLength(0);
                  state = Expression2.stateDoubleQuoted;
                  continue;
               }
               else if (state == Expression2.stateQuoteEscape)
               {
                  // An escaped quote inside quotes is kept without its backslash, and the quoted
                  // state resumes.
                  buffer.append('\"');
                  state = savedState;
                  continue;
               }
               else if (state == Expression2.stateDoubleQuoted)
               {
                  // The closing quote turns the quoted text into its own Expression2, so a quoted
                  // argument can itself contain formatters; a single quote inside double quotes is
                  // kept as plain text.
                  params.addElement(new Expression2(buffer.toString(), context));
                  buffer.setLength(0);
                  state = Expression2.stateAfterQuote;
                  continue;
               }
               break;

            case '\'':
               if (state == Expression2.stateArgs)
               {
                  buffer.setLength(0);
                  state = Expression2.stateSingleQuoted;
                  continue;
               }
               else if (state == Expression2.stateQuoteEscape)
               {
                  buffer.append('\'');
                  state = savedState;
                  continue;
               }
               else if (state == Expression2.stateSingleQuoted)
               {
                  params.addElement(new Expression2(buffer.toString(), context));
                  buffer.setLength(0);
                  state = Expression2.stateAfterQuote;
                  continue;
               }
               break;

            case '[':
               if (state == stateText)
               {
                  hasFormatters = true;
                  if (buffer.length() > 0)
                     parts.addElement(buffer.toString());
                  currentFormatter = new FormatBuilder();
                  buffer.setLength(0);
                  state = Expression2.stateAttrName;
                  continue;
               }
               else if (state == Expression2.stateEscape && savedState == Expression2.stateText)
               {
                  state = savedState;
                  buffer.append('[');
                  continue;
               }
               else  if (state == Expression2.stateAttrName  || state == Expression2.stateFunc)
               {
                  // A nested '[' inside a name is kept as text and counted, so that its matching
                  // ']' does not close the formatter.
                  buffer.append('[');
                  nestingDepth++;
                  continue;
               }
               else if (state == Expression2.stateAfterFormatter)
               {
                  // After a pipe a '[' is rejected, so names in the formatter chain cannot contain
                  // brackets.
                  throw new SourceError("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + source, context);
               }
               break;

            case ']':
               if (state == Expression2.stateAfterFormatter)
               {
                  // Closing after a pipe: a trailing name with no parentheses, as in [x|upper],
                  // becomes a FormatItem, while empty text, as after f(a)], adds nothing.
                  String attrDef = buffer.toString().trim();
                  if (attrDef.length() > 0)
                  {
                     currentFormatter.parts.addElement(new FormatItem(attrDef, params, s, context));
                  }

                  parts.addElement(currentFormatter);
                  currentFormatter = new FormatBuilder();
                  params = new Vector();
                  buffer.setLength(0);
                  state = Expression2.stateText;
                  continue;
               }
               else if (state == Expression2.stateFunc  || state == Expression2.stateAttrName)
               {
                  // At depth zero ']' closes a formatter that has only a name, as in [user]: the
                  // name becomes prefixExpr and one FormatItem built from the context and the
                  // current chunk is added.
                  if (nestingDepth == 0)
                  {
                     // An empty pair of brackets [] is rejected.
                     if (buffer.length() == 0)
                        throw new SourceError("rsb:format", "Invalid formatter, attribute name must be specified.", context);

                     currentFormatter.prefixExpr = new Expression2(buffer.toString().trim(), context);
                     currentFormatter.parts.addElement(new FormatItem(context, s));
                     parts.addElement(currentFormatter);
                     currentFormatter = new FormatBuilder();
                     buffer.setLength(0);
                     state = stateText;
                     continue;
                  }
                  else
                  {
                     nestingDepth--;
                     buffer.append(']');
                     continue;
                  }
               }
               else if (state == Expression2.stateEscape && savedState == Expression2.stateText)
               {
                  buffer.append(']');
                  state = savedState;
                  continue;
               }
               break;

            case '|':
               if (state == Expression2.stateFunc || state == Expression2.stateAttrName)
               {
                  // A pipe at depth zero ends the name and starts the formatter chain, as in
                  // [name|upper|trim].
                  if (nestingDepth == 0)
                  {
                     if (buffer.length() == 0)
                        throw new SourceError("rsb:format", "Invalid formatter, attribute name must be specified.", context);

                     String attrName = buffer.toString().trim();
                     currentFormatter.prefixExpr = new Expression2(attrName, context);
                     buffer.setLength(0);
                     state = stateAfterFormatter;
                     continue;
                  }
                  break;

               }
               else if (state == stateAfterFormatter)
               {
                  // Each further pipe closes one formatter name that was written without
                  // parentheses.
                  String attrDef = buffer.toString().trim();
                  if (attrDef.length() > 0)
                  {
                     currentFormatter.parts.addElement(new FormatItem(attrDef, params, s, context));
                  }
                  params = new Vector();
                  buffer.setLength(0);
                  state = stateAfterFormatter;
                  continue;
               }
               break;

            case '.':
               // The first dot at depth zero splits off the item name: for [user.name], itemExpr
               // becomes user and parsing continues in stateFunc, where later dots stay in the
               // text.
               if (state == Expression2.stateAttrName && nestingDepth == 0)
               {
                  if (buffer.length() == 0)
                     throw new SourceError("rsb:format", "Invalid formatter, the item name is empty.", context);

                  if (currentFormatter.itemExpr != null)
                     throw new SourceError("rsb:format", "Invalid formatter", context);

                  currentFormatter.itemExpr = new Expression2(buffer.toString().trim(), context);

                  buffer.setLength(0);
                  state = stateFunc;
                  continue;
               }
               break;

            case '(':
               // After a pipe, '(' makes the gathered text the formatter name and opens its
               // argument list, as in |fmt(a,b).
               if (state == Expression2.stateAfterFormatter)
               {
                  formatterName = buffer.toString().trim();
                  buffer.setLength(0);
                  state = Expression2.stateArgs;
                  continue;
               }
               else if ((state == Expression2.stateFunc || state == Expression2.stateAttrName) && nestingDepth == 0)
               {
                  if (buffer.length() == 0)
                     throw new SourceError("rsb:format", "Invalid formatter, class and function name must be specified.", context);

                  String funcName = buffer.toString().trim();
                  currentFormatter.mode = 1;
                  currentFormatter.prefixExpr = new Expression2(funcName, context);
                  buffer.setLength(0);
                  formatterName = "FUNC";
                  state = Expression2.stateArgs;
                  continue;
               }
               break;

            case ',':
               if (state == Expression2.stateArgs)
               {
                  // Unquoted arguments are trimmed and parsed as expressions; an empty one, as in
                  // f(a,,b), still adds an empty expression.
                  params.addElement(new Expression2(buffer.toString().trim(), context));
                  buffer.setLength(0);
                  state = Expression2.stateArgs;
                  continue;
               }
               else if (state == stateAfterQuote)
               {
                  // After a closing quote, only whitespace may come before the comma.
                  if (buffer.toString().trim().length() > 0)
                  {
                     throw new SourceError("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
                  }
                  buffer.setLength(0);
                  state = Expression2.stateArgs;
                  continue;
               }
               break;

            case ')':
               if (state == Expression2.stateArgs)
               {
                  // A blank last argument is dropped, so f() has no arguments and f(a,) has one.
                  String value = buffer.toString().trim();
                  if (value.trim().length() > 0)
                     params.addElement(new Expression2(value, context));

                  currentFormatter.parts.addElement(new FormatItem(formatterName, params, s, context));
                  formatterName = "";
                  params = new Vector();
                  buffer.setLength(0);
                  state = Expression2.stateAfterFormatter;
                  continue;
               }
               else if (state == Expression2.stateAfterQuote)
               {
                  // Works like the unquoted case, except that the last argument was already added
                  // when its closing quote was read.
                  currentFormatter.parts.addElement(new FormatItem(formatterName, params, s, context));
                  formatterName = "";
                  params = new Vector();

                  if (buffer.toString().trim().length() > 0)
                  {
                     throw new SourceError("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
                  }
                  buffer.setLength(0);
                  state = Expression2.stateAfterFormatter;
                  continue;
               }
               break;

            case '\\':
               // In text a backslash starts an escape: \[ and \] give literal brackets, \\ gives
               // one backslash, and \n, \r and \t give the control characters.
               if (state == Expression2.stateText)
               {
                  savedState = state;
                  state = Expression2.stateEscape;
                  continue;
               }
               else if (state == Expression2.stateSingleQuoted || state == Expression2.stateDoubleQuoted)
               {
                  // Inside quotes only the quote characters lose their backslash; any other
                  // escaped character keeps it.
                  savedState = state;
                  state = Expression2.stateQuoteEscape;
                  continue;
               }
               else if (state == Expression2.stateEscape)
               {
                  state = savedState;
                  buffer.append('\\');
                  continue;
               }
               break;

            case 'n':
               if (state == Expression2.stateEscape)
               {
                  buffer.append('\n');
                  state = savedState;
                  continue;
               }
               break;

            case 'r':
               if (state == Expression2.stateEscape)
               {
                  buffer.append('\r');
                  state = savedState;
                  continue;
               }
               break;

            case 't':
               if (state == Expression2.stateEscape)
               {
                  buffer.append('\t');
                  state = savedState;
                  continue;
               }
               break;
         } // end switch

         // An escape that was not handled above keeps its backslash, so \x in text becomes the two
         // characters \ and x.
         if (state == Expression2.stateEscape || state == Expression2.stateQuoteEscape)
         {
            buffer.append("\\" + ch);
            state = savedState;
         }
         else
         {
            buffer.append(ch);
         }
      } // end for
   }

   /**
    * Returns the output from the first formatter onward and skips the literal text before it: for
    * parts "Hi ", F, "!" the result is F's output followed by "!"; getLeadingLiteral returns the
    * skipped "Hi ".
    */
   public String evaluateLeading(RequestContext ctx) throws FunctionException
   {
      if (!hasFormatters)
         return "";

      String aOut = "";
      boolean formatMatched = false;

      for (int i = 0; i < parts.size(); i++)
      {
         Object part = parts.elementAt(i);
         if (part instanceof String)
         {
            if (formatMatched)
               aOut += part;
         }
         else
         {
            aOut += ((FormatBuilder)part).format(ctx, context);
            formatMatched = true;
         }
      }

      return aOut;
   }

   public String getLeadingLiteral()
   {
      // Without formatters the whole text is the leading literal.
      if (!hasFormatters)
         return literal;

      String aOut = "";
      Object part;
      for (int i = 0; i < parts.size(); i++)
      {
         part = parts.elementAt(i);
         if (!(part instanceof String))
            break;

         aOut += part;
      }

      return aOut;
   }

   public String evaluate(RequestContext ctx) throws FunctionException
   {
      String aOut = "";
      Object part;
      String partValue;
      // Formatters need a request context, so evaluating them without one is an error; plain text
      // needs no context.
      if (ctx == null && hasFormatters)
         throw new SourceError("rsb:format", "Strings with formatters can only be evaluated at runtime.", context);

      if (!hasFormatters)
         return literal;

      for (int i = 0; i < parts.size(); i++)
      {
         part = parts.elementAt(i);
         if (part instanceof String)
         {
            aOut += part;
         }
         else
         {
            partValue = ((FormatBuilder)part).format(ctx, context);
            // When the whole expression is a single formatter, its value is returned as is, null
            // included; otherwise null values are skipped.
            if (parts.size() == 1)
               aOut = partValue;
            else if (partValue != null)
               aOut += partValue;
         }
      }

      return aOut;
   }

   private void finish() throws SourceError
   {
      // An open formatter, quote or argument list, or a trailing backslash as in abc\, leaves the
      // state off stateText and is rejected.
      if (state != Expression2.stateText)
         throw new SourceError("rsb:format", "Malformed formatter. Evaluating " + source, context);

      if (state == Expression2.stateEscape)
         buffer.append('\\');

      if (!hasFormatters)
         literal = buffer.toString();

      // Text after the last formatter becomes the final String part; when there are no formatters,
      // the same text is also stored as literal.
      if (buffer.length() > 0)
         parts.addElement(buffer.toString());

      // With the buffer released, parse can no longer be called after finish.
      buffer = null;
   }

   public boolean hasFormatters()
   {
      return hasFormatters;
   }

   public String toString()
   {
      return source;
   }

}
