/*
 * Callbacks for handling a request, handling its failure together with the error, and handling the
 * response.
 */
package LanneTro;

interface RequestHandler extends Handler {
    void handleRequest(RequestContext result) throws FunctionException;

    void handleRequestError(RequestContext result, FunctionException error) throws FunctionException;

    void handleResponse(RequestContext result) throws FunctionException;
}
