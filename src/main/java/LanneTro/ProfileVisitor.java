/*
 * Visitor with one visit overload for RequestContext and one for CodeWriter.
 */
package LanneTro;

abstract interface ProfileVisitor
{
       public abstract void visit(RequestContext context)
               throws FunctionException;

       public abstract void visit(CodeWriter writer)
               throws FunctionException;
}
