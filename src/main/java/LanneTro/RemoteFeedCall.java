/*
 * Fetches a remote feed over a URLConnection and streams the response into a ResponseReader bound
 * to the request context. The URL is baseUrl followed by the suffix most recently given to
 * onWarning. A FeedConfig registered under that URL can switch the request to POST or PUT, with
 * the current input as the body. Connection and read errors are rethrown as a FunctionException
 * naming the URL.
 */
package LanneTro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RemoteFeedCall implements RequestHandler2 {
   private String suffix = "";
   private ResponseReader feedReader = null;
   private String baseUrl = "";
   private URLConnection connection = null;

   public RemoteFeedCall(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   private void writeBody(ODataAnnotations input) throws Exception {
      // setDoOutput has to be set before getOutputStream is called; closing the writer flushes the
      // serialized body.
      this.connection.setDoOutput(true);
      OutputStreamWriter writer = new OutputStreamWriter(this.connection.getOutputStream());
      writer.write(NameUtils.serialize(input));
      writer.close();
   }

   @Override
   public void onWarning(String suffix) {
      this.suffix = suffix;
   }

   @Override
   public void respond(RequestContext context, boolean flag) throws FunctionException {
      String url = this.baseUrl + this.suffix;

      try {
         FeedConfig feedConfig = (FeedConfig)context.registry.get(NameUtils.toKey(url));
         // Each call builds a new connection and reader, replacing those left in the fields by the
         // previous call.
         this.connection = new URL(url).openConnection();
         this.feedReader = new ResponseReader(context);
         ODataAnnotations input = context.currentInput();
         // The HttpURLConnection cast needs an HTTP or HTTPS URL; any other scheme fails here and
         // is reported as a feed error.
         if(feedConfig != null && feedConfig.method != null && ("POST".equals(feedConfig.method) || "PUT".equals(feedConfig.method))) {
            ((HttpURLConnection)this.connection).setRequestMethod(feedConfig.method);
            // The body must be written before the getInputStream call below, which sends the
            // request.
            this.writeBody(input);
         }

         // The response is decoded as UTF-8 and handed to the reader one line at a time, with line
         // terminators stripped.
         BufferedReader reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream(), "UTF-8"));
         String line = "";

         while((line = reader.readLine()) != null) {
            this.feedReader.parseLine(line);
         }

         // An error the reader recorded while parsing is raised only after the whole response has
         // been read.
         if(this.feedReader.getErrorCode() != null) {
            throw new FunctionException(this.feedReader.getErrorCode(), this.feedReader.getErrorMessage());
         }
      } catch (ServiceException e) {
         throw new FunctionException("rsb:remote_feed_call", "Failed to get the feed \'" + url + "\' because of the following error. " + e.getMessage());
      } catch (Exception e) {
         throw new FunctionException("rsb:remote_feed_call", "Failed to get the feed \'" + url + "\' because of the following error. " + e.getMessage());
      }
   }

   @Override
   public OperationInfo createWriter(RequestContext context) throws FunctionException {
      // Remote calls have no writer, so this always throws.
      throw new FunctionException("info_not_available", "Info is not available for remote calls.");
   }
}
