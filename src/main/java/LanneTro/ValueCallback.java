/*
 * Callback with a single method taking a RequestContext, so a lambda can implement it.
 */
package LanneTro;

interface ValueCallback
{
    void accept(RequestContext context);
}
