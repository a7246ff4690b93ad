/*
 * Parses a LIKE-style pattern in which '%' acts as a wildcard only at the start or end. The result
 * is a match type and the text left after the '%' are removed.
 */
package LanneTro;

final class PercentPattern
     {

    private PercentPattern(int defaultType, String defaultPath)
         {
         this.type = defaultType;
         this.path = defaultPath;
         }

    // type: 0 = any, 1 = exact, 2 = starts with, 3 = ends with, 4 = contains
    public static PercentPattern parse(String p)
         {
         int defaultType = 0;
         String defaultPath = p;

         // Null and a lone "%" both match anything, and path keeps the input unchanged.
         if (p == null)
               {
               defaultType = 0;
               }
         else if (p.equals("%"))
               {
               defaultType = 0;
               }
         else if (p.startsWith("%") && p.endsWith("%"))
               {
               defaultType = 4;

               defaultPath = p.substring(1, p.length() - 1);
               }
         else if (p.endsWith("%"))
               {
               defaultType = 2;

               defaultPath = p.substring(0, p.length() - 1);
               }
         else if (p.startsWith("%"))
               {
               defaultType = 3;
               defaultPath = p.substring(1);
               }
         else
               {
               defaultType = 1;
               }

         return new PercentPattern(defaultType, defaultPath);
         }
      public final int type;
public final java.lang.String path;

       }
