package GardeZa;

import java.util.Vector;

/**
 * Parses a template string into literal text and bracketed formatter sections, then evaluates it
 * against a request context. Parsing is a character-driven state machine.
 */
public class Expression {
   private String source = "";
   private FormatBuilder currentFormatter = null;
   private String formatterName = "";
   /**
    * Arguments collected for the formatter call being parsed. A fresh vector is made after each
    * call, so FormatItem instances keep their own list.
    */
   private Vector params = new Vector();
   private boolean hasFormatters;
   /**
    * Holds literal String runs and FormatBuilder sections in source order. Evaluation concatenates
    * them in this order.
    */
   private Vector parts;
   private String literal = "";

   // states
   private static final int stateAfterFormatter = 7;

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
    * Counts unmatched '[' inside an attribute or function name, so a ']' closes the section only
    * at depth zero.
    */
   private int nestingDepth = 0;
   private Element context;

   /**
    * The state an escape returns to once the escaped character has been consumed.
    */
   private int savedState = Expression.stateText;
   private int state = Expression.stateText;
   private StringBuffer buffer = null;


   public Expression(String source, Element context) throws LocatedException
   {
      hasFormatters = false;
      parts = new Vector();
      this.context = context;
      literal = "";

      buffer = new StringBuffer(source.length() + 32);
      this.parse(source);
      this.finish();
   }

   private void parse(String s) throws LocatedException
   {
      // The whole text is kept for error messages and toString.
      source += s;
      char ch;
      int len = s.length();

      // short circuit for empty string
      if (len == 0)
         return;

      // A character that no case consumes falls through to the append after the switch, so
      // ordinary text goes straight into the buffer.
      for (int i = 0; i < s.length(); i++)
      {
         ch = s.charAt(i);

         switch (ch)
         {
            case '\"':
               if (state == Expression.stateArgs)
               {
                  buffer.setLength(0);
                  state = Expression.stateDoubleQuoted;
                  continue;
               }
               else if (state == Expression.stateQuoteEscape)
               {
                  buffer.append('\"');
                  state = savedState;
                  continue;
               }
               else if (state == Expression.stateDoubleQuoted)
               {
                  // A quoted argument is parsed as a nested expression, so it may hold formatters
                  // of its own.
                  params.addElement(new Expression(buffer.toString(), context));
                  buffer.setLength(0);
                  state = Expression.stateAfterQuote;
                  continue;
               }
               break;

            case '\'':
               if (state == Expression.stateArgs)
               {
                  buffer.setLength(0);
                  state = Expression.stateSingleQuoted;
                  continue;
               }
               else if (state == Expression.stateQuoteEscape)
               {
                  buffer.append('\'');
                  state = savedState;
                  continue;
               }
               else if (state == Expression.stateSingleQuoted)
               {
                  params.addElement(new Expression(buffer.toString(), context));
                  buffer.setLength(0);
                  state = Expression.stateAfterQuote;
                  continue;
               }
               break;

            case '[':
               // A '[' in text ends the current literal run and opens a formatter section. An
               // empty run is not stored.
               if (state == stateText)
               {
                  hasFormatters = true;
                  if (buffer.length() > 0)
                     parts.addElement(buffer.toString());
                  currentFormatter = new FormatBuilder();
                  buffer.setLength(0);
                  state = Expression.stateAttrName;
                  continue;
               }
               else if (state == Expression.stateEscape && savedState == Expression.stateText)
               {
                  state = savedState;
                  buffer.append('[');
                  continue;
               }
               else  if (state == Expression.stateAttrName  || state == Expression.stateFunc)
               {
                  buffer.append('[');
                  nestingDepth++;
                  continue;
               }
               else if (state == Expression.stateAfterFormatter)
               {
                  throw new LocatedException("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + source, context);
               }
               break;

            case ']':
               if (state == Expression.stateAfterFormatter)
               {
                  // Text after the last '|' with no parentheses becomes a formatter that takes no
                  // arguments, using the parameters collected so far.
                  String attrDef = buffer.toString().trim();
                  if (attrDef.length() > 0)
                  {
                     currentFormatter.parts.addElement(new FormatItem(attrDef, params, s, context));
                  }

                  parts.addElement(currentFormatter);
                  currentFormatter = new FormatBuilder();
                  params = new Vector();
                  buffer.setLength(0);
                  state = Expression.stateText;
                  continue;
               }
               else if (state == Expression.stateFunc  || state == Expression.stateAttrName)
               {
                  if (nestingDepth == 0)
                  {
                     if (buffer.length() == 0)
                        throw new LocatedException("rsb:format", "Invalid formatter, attribute name must be specified.", context);

                     // A section with no '|' keeps only its name expression plus a default
                     // FormatItem.
                     currentFormatter.prefixExpr = new Expression(buffer.toString().trim(), context);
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
               else if (state == Expression.stateEscape && savedState == Expression.stateText)
               {
                  buffer.append(']');
                  state = savedState;
                  continue;
               }
               break;

            case '|':
               // The first top-level '|' ends the attribute name. Later ones, handled in the next
               // branch, separate chained formatters.
               if (state == Expression.stateFunc || state == Expression.stateAttrName)
               {
                  if (nestingDepth == 0)
                  {
                     if (buffer.length() == 0)
                        throw new LocatedException("rsb:format", "Invalid formatter, attribute name must be specified.", context);

                     String attrName = buffer.toString().trim();
                     currentFormatter.prefixExpr = new Expression(attrName, context);
                     buffer.setLength(0);
                     state = stateAfterFormatter;
                     continue;
                  }
                  // A '|' inside nested brackets is kept as part of the name.
                  break;

               }
               else if (state == stateAfterFormatter)
               {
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
               // Only one '.' is allowed at top level: text before it becomes the item expression
               // and text after it the function or attribute name. A second '.' throws.
               if (state == Expression.stateAttrName && nestingDepth == 0)
               {
                  if (buffer.length() == 0)
                     throw new LocatedException("rsb:format", "Invalid formatter, the item name is empty.", context);

                  if (currentFormatter.itemExpr != null)
                     throw new LocatedException("rsb:format", "Invalid formatter", context);

                  currentFormatter.itemExpr = new Expression(buffer.toString().trim(), context);

                  buffer.setLength(0);
                  state = stateFunc;
                  continue;
               }
               break;

            case '(':
               if (state == Expression.stateAfterFormatter)
               {
                  formatterName = buffer.toString().trim();
                  buffer.setLength(0);
                  state = Expression.stateArgs;
                  continue;
               }
               else if ((state == Expression.stateFunc || state == Expression.stateAttrName) && nestingDepth == 0)
               {
                  if (buffer.length() == 0)
                     throw new LocatedException("rsb:format", "Invalid formatter, class and function name must be specified.", context);

                  String funcName = buffer.toString().trim();
                  // A '(' straight after a name switches the section to function mode, and "FUNC"
                  // is used as the formatter name.
                  currentFormatter.mode = 1;
                  currentFormatter.prefixExpr = new Expression(funcName, context);
                  buffer.setLength(0);
                  formatterName = "FUNC";
                  state = Expression.stateArgs;
                  continue;
               }
               break;

            case ',':
               if (state == Expression.stateArgs)
               {
                  params.addElement(new Expression(buffer.toString().trim(), context));
                  buffer.setLength(0);
                  state = Expression.stateArgs;
                  continue;
               }
               else if (state == stateAfterQuote)
               {
                  // After a closing quote only whitespace may come before the separator.
                  if (buffer.toString().trim().length() > 0)
                  {
                     throw new LocatedException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
                  }
                  buffer.setLength(0);
                  state = Expression.stateArgs;
                  continue;
               }
               break;

            case ')':
               if (state == Expression.stateArgs)
               {
                  String value = buffer.toString().trim();
                  // An empty trailing argument is dropped, so "f()" has no parameters while
                  // "f(a,)" keeps only "a".
                  if (value.trim().length() > 0)
                     params.addElement(new Expression(value, context));

                  currentFormatter.parts.addElement(new FormatItem(formatterName, params, s, context));
                  formatterName = "";
                  params = new Vector();
                  buffer.setLength(0);
                  state = Expression.stateAfterFormatter;
                  continue;
               }
               else if (state == Expression.stateAfterQuote)
               {
                  // The quoted argument was already added when its closing quote was read, so only
                  // the call itself is recorded here.
                  currentFormatter.parts.addElement(new FormatItem(formatterName, params, s, context));
                  formatterName = "";
                  params = new Vector();

                  if (buffer.toString().trim().length() > 0)
                  {
                     throw new LocatedException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);
                  }
                  buffer.setLength(0);
                  state = Expression.stateAfterFormatter;
                  continue;
               }
               break;

            case '\\':
               if (state == Expression.stateText)
               {
                  savedState = state;
                  state = Expression.stateEscape;
                  continue;
               }
               else if (state == Expression.stateSingleQuoted || state == Expression.stateDoubleQuoted)
               {
                  savedState = state;
                  state = Expression.stateQuoteEscape;
                  continue;
               }
               else if (state == Expression.stateEscape)
               {
                  state = savedState;
                  buffer.append('\\');
                  continue;
               }
               break;

            case 'n':
               if (state == Expression.stateEscape)
               {
                  buffer.append('\n');
                  state = savedState;
                  continue;
               }
               break;

            case 'r':
               if (state == Expression.stateEscape)
               {
                  buffer.append('\r');
                  state = savedState;
                  continue;
               }
               break;

            case 't':
               if (state == Expression.stateEscape)
               {
                  buffer.append('\t');
                  state = savedState;
                  continue;
               }
               break;
         } // end switch

         // An unknown escape keeps its backslash. For example, "\x" stays "\x", while "\n" becomes
         // a newline.
         if (state == Expression.stateEscape || state == Expression.stateQuoteEscape)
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

   public String evaluate(RequestContext ctx) throws ApiException2
   {
      String aOut = "";
      Object part;
      String partValue;
      // Formatters need a runtime context, while plain literals can be evaluated without one.
      if (ctx == null && hasFormatters)
         throw new LocatedException("rsb:format", "Strings with formatters can only be evaluated at runtime.", context);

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
            // When the expression is a single formatter, its result is returned as is, null
            // included. Otherwise a null piece is skipped.
            if (parts.size() == 1)
               aOut = partValue;
            else if (partValue != null)
               aOut += partValue;
         }
      }

      return aOut;
   }

   private void finish() throws LocatedException
   {
      // Any open section, quote or escape makes the source malformed. Because of this check, the
      // escape branch below can never run.
      if (state != Expression.stateText)
         throw new LocatedException("rsb:format", "Malformed formatter. Evaluating " + source, context);

      if (state == Expression.stateEscape)
         buffer.append('\\');

      if (!hasFormatters)
         literal = buffer.toString();

      if (buffer.length() > 0)
         parts.addElement(buffer.toString());

      buffer = null;
   }

   /**
    * True when the text holds formatters, so its value is known only at runtime.
    */
   public boolean isDynamic()
   {
      return hasFormatters;
   }

   public String toString()
   {
      return source;
   }

}
