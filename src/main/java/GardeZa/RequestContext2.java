/*
 * Keeps request state per thread: set wraps the servlet context, request and response in a
 * RequestState3, current returns it as a RequestScope, and clear empties the slot.
 */
package GardeZa;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RequestContext2
{
   private static ContextHolder holder = new ContextHolder();

   public static void clear()
   {
      holder.set(null);
   }

   public static void set(ServletContext context, HttpServletRequest request,
      HttpServletResponse response)
   {
      holder.set(new RequestState3(context, request, response));
   }

   public static RequestScope current()
   {
      // Null before set is called on this thread, or after clear.
      return (RequestScope)holder.get();
   }

   private static class ContextHolder extends ThreadLocal
   {
      @Override
      public Object initialValue()
      {
         return null;
      }
   }
}
