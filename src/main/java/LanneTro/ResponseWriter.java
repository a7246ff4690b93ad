/*
 * Writes a request's prepared response bytes, or an error line, to the context's response stream;
 * process and handleResponse do nothing.
 */
package LanneTro;

import java.io.IOException;

class ResponseWriter implements RequestHandler {

    @Override
    public void process(final RequestContext ctx, final ODataAnnotations ah) throws FunctionException {
    }

    @Override
    public void handleRequest(final RequestContext ctx) throws FunctionException {
        byte[] buf = ctx.options.responseData;
		try {
			// Nothing is written without a stream or responseData; an IOException from write or
			// flush becomes FunctionException rsb:write_response.
			if (ctx.responseStream != null && buf != null) {
				ctx.responseStream.write(buf);
				ctx.responseStream.flush();
			}
		} catch (IOException e) {
			throw new FunctionException("rsb:write_response",
					"The RSSBus Engine failed to write to the response because of the following error. "
							+ ServiceException.messageOf(e));
		}
    }

    @Override
    public void handleResponse(final RequestContext ctx) throws FunctionException {

	}
    
    @Override
    public void handleRequestError(final RequestContext ctx, FunctionException e) throws FunctionException {
		try {
			if (ctx.responseStream != null && e != null) {
				// The error text is the exception's message behind an "ERROR:" prefix, turned into
				// bytes by StringUtil4.
				ctx.responseStream.write(StringUtil4.toBytes("ERROR:" + ServiceException.messageOf(e)));
				ctx.responseStream.flush();
			}
		} catch (IOException e2) {
			throw new FunctionException("rsb:write_response",
					"The RSSBus Engine failed to write to the response because of the following error. "
							+ ServiceException.messageOf(e2));
		}
	}
}
