/*
 * Writes a request's option data to its output before the call and, on an error, writes "ERROR:"
 * followed by the error's message; process and afterCall do nothing.
 */
package GardeZa;

import java.io.IOException;

class ResponseWriter
    implements RequestHandler
{

    @Override
    public void process(RequestContext requestcontext, RsbItem bundle)
        throws ApiException2
    {
    }

    @Override
    public void beforeCall(RequestContext requestcontext)
        throws ApiException2
    {
        byte[] body = requestcontext.options.data;
        try
        {
            // Nothing is written when there is no output or no data; flushing right away pushes
            // the bytes through before the call goes on.
            if(requestcontext.output != null && body != null)
            {
                requestcontext.output.write(body);
                requestcontext.output.flush();
            }
        }
        catch(IOException ioexception)
        {
            // Any write failure becomes an ApiException2 coded "rsb:write_response", carrying the
            // I/O error's message.
            throw new ApiException2("rsb:write_response", "The Relay Engine failed to write to the response because of the following error. " + ExceptionMessage.messageOf(ioexception));
        }
    }

    @Override
    public void onError(RequestContext requestcontext, ApiException2 apiexception2)
        throws ApiException2
    {
        try
        {
            if(requestcontext.output != null && apiexception2 != null)
            {
                requestcontext.output.write(TextUtil.toBytes("ERROR:" + ExceptionMessage.messageOf(apiexception2)));
                requestcontext.output.flush();
            }
        }
        catch(IOException ioexception)
        {
            throw new ApiException2("rsb:write_response", "The Relay Engine failed to write to the response because of the following error. " + ExceptionMessage.messageOf(ioexception));
        }
    }

    @Override
    public void afterCall(RequestContext requestcontext)
        throws ApiException2
    {
    }
}
