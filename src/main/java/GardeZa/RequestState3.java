package GardeZa;

import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adapts a servlet request, its response and its servlet context to RequestScope. The request
 * adapter, response wrapper and session are null when the matching argument was null or the
 * request had no session.
 */
public class RequestState3 implements RequestScope
{
   private ServletContext servletContext;
   private ServletRequestAdapter requestAdapter;
   private HttpResponseWrapper responseWrapper;
   private HttpServletRequest request;
   private SessionAttributes session;

   public RequestState3(ServletContext servletContext, HttpServletRequest request,
      HttpServletResponse response)
   {
      this.servletContext = servletContext;

      if (response != null)
      {
         responseWrapper = new HttpResponseWrapper(response);
      }

      if (request != null)
      {
         this.request = request;
         requestAdapter = new ServletRequestAdapter(request, response, servletContext);

         // getSession(false) never creates a session, so a request without one has none here.
         if (request.getSession(false) != null)
         {
            session = new SessionAttributes(request.getSession());
         }
      }
   }

   @Override
   public RequestInfo getRequestInfo()
   {
      return requestAdapter;
   }

   public RequestInfo getRequestAdapter()
   {
      return getRequestInfo();
   }

   @Override
   public ResponseOutput getResponse()
   {
      return responseWrapper;
   }

   public ResponseOutput getResponseWrapper()
   {
      return getResponse();
   }

   @Override
   public AttributeStore getSession()
   {
      return session;
   }

   @Override
   public ServletContext getContext()
   {
      return servletContext;
   }

   @Override
   public String getUserName()
   {
      // Null when the request has no authenticated principal.
      Principal p = request.getUserPrincipal();

      if (p != null) return p.getName();

      return null;
   }

   @Override
   public boolean isAuthenticated()
   {
      return getUserName() != null;
   }

   @Override
   public boolean isUserInRole(String role)
   {
      return request.isUserInRole(role);
   }
}
