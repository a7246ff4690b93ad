/*
 * Callback contract: process acts on a request context and its annotations and may fail with
 * FunctionException.
 */
package LanneTro;

interface Handler {
    void process(RequestContext context, ODataAnnotations annotations) throws FunctionException;
}
