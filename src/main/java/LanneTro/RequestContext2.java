package LanneTro;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the servlet context, request and response for the current thread.
 */
public final class RequestContext2
{
   private static ThreadLocal holder = new ThreadLocal();

   /**
    * Call when a request ends so a later request on the same thread does not see this state.
    */
   public static void clear()
   {
      holder.set(null);
   }

   public static void set(ServletContext context, HttpServletRequest request,
      HttpServletResponse response)
   {
      holder.set(new ServletRequestContext(context, request, response));
   }

   /**
    * Null on a thread where set was not called or clear was called last.
    */
   public static ComponentDescriptor get()
   {
      return (ComponentDescriptor)holder.get();
   }
}
