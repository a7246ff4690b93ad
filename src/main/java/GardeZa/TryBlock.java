/*
 * Implements a script try step. At run time it executes the try element's child steps in order,
 * routes any failure to the registered error handlers, and always runs a finally block if one was
 * registered. As a code generator it emits equivalent Java try/catch/finally source. registerChild
 * must run before execute or generate, because it moves handler and finally elements out of the
 * child list into the handlers vector and the finallyBlock field. That keeps them from running as
 * ordinary steps. The handlers vector keeps registration order, which is also the order in which
 * they are offered an exception.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Vector;

public class TryBlock implements CallStep, CipherCallback
{
    private Vector handlers;
    private Element tryNode;
    /**
     * Holds at most one finally block; registerChild rejects a second.
     */
    private FinallyBlock finallyBlock = null;
    
    public TryBlock(Element node) throws LocatedException
    {
        this.tryNode = node;
        this.handlers = new Vector();

        // The try element takes no attributes; if any are present, construction fails and reports
        // the node's location.
        if (this.tryNode.attributes != null && this.tryNode.attributes.size() != 0)
        {
            throw new LocatedException("rsb:try",
                                            "rsb:try should not have " +
                                            "any attributes.",
                                            this.tryNode);
        }
    }

    @Override
    public void execute(RequestContext context) throws ApiException2
    {
        context.beginStep();
        context.setPosition(this.tryNode.lineNumber);

        try
        {
            // Execute the try block
            for (Enumeration elements = this.tryNode.getChildren().elements();
                                           elements.hasMoreElements();)
            {
                Element currentNode = (Element) elements.nextElement();
                
                // Every child step is a CipherCallback; children without a step are skipped.
                CipherCallback tryStep =
                                       currentNode.handler;

                if (tryStep != null)
                {
                    tryStep.execute(context);
                }
            }
        }
        catch (ApiException2 ex)
        {
            handleError(ex, context);
            // Returning after a handled error lets the script continue past the try. The finally
            // clause still runs on this return.
            return;

        }
        catch (Exception ex)
        {
            // Other exceptions are wrapped as ApiException2 with type "system", so handlers only
            // ever see one exception type.
            ApiException2 ex2 = new ApiException2("system",
                                                ExceptionMessages.getMessage(ex));
            handleError (ex2, context);
            return;

        }
        finally
        {
            // Execute the finally block.
            if (this.finallyBlock != null)
            {
                // Runs on success, after a handled error, and also when handleError rethrows. An
                // exception thrown here replaces the pending one.
                this.finallyBlock.execute(context);
            }
        }
    }

    private void handleError(ApiException2 exception, RequestContext context)
                                                     throws ApiException2
    {
        ErrorHandler2 handler = null;
        boolean handled = false;

        // Let each handler try to catch the exception
        for (int i = 0; i < this.handlers.size(); i++)
        {
            handler = (ErrorHandler2) this.handlers.elementAt(i);
            // Each handler receives the exception before it executes and reports back through
            // isHandled. The first handler that reports handled stops the loop, so later handlers
            // never see the exception.
            handler.setException(exception);
            handler.execute(context);

            // Handled?
            if (handled = handler.isHandled())
            {
                // Yes, we are done.
                break;
            }
        }
        
        // With no handlers, or none reporting handled, the original exception leaves execute after
        // the finally block has run.
        if (!handled)
        {
            // We didn't handle it. Re-throw the exception.
            throw exception;
        }
    }

    @Override
    public void registerChild(Element node) throws LocatedException
    {
        if (node.handler instanceof ErrorHandler2)
        {
            // Removed from the child list so the execute and generate loops do not also treat it
            // as a normal step.
            this.tryNode.removeChild(node);
            this.handlers.addElement(node.handler);
        }
        else if (node.handler instanceof FinallyBlock)
        {
            // Error if we already have a finally.
            if (this.finallyBlock != null)
            {
                // A second finally fails and reports the try node's location.
                throw new LocatedException("rsb:script",
                                           "rsb:finally can not be repeated " +
                                           "within a rsb:script section.",
                                           this.tryNode);
            }

            this.finallyBlock = (FinallyBlock) node.handler;

            this.tryNode.removeChild(node);
        }
    }

    @Override
    public void generate(Visitor2 visitor) throws ApiException2
    {
        if (visitor instanceof CodeWriter)
        {
            // Only a CodeWriter gets full source; other visitors just receive the element name.
            generateTry((CodeWriter) visitor);
        }
        else
        {
            visitor.visitElement("rsb:try");
        }
    }

    private void generateTry(CodeWriter code) throws ApiException2
    {
        code.comment("rsb:try").newLine();
        code.append("try {").newLine().indent();

        for (Enumeration tryElems = this.tryNode.getChildren().elements();
                                       tryElems.hasMoreElements();)
        {
            Element currentNode = (Element) tryElems.nextElement();
            
            // Get the try block step object.
            CipherCallback step = currentNode.handler;

            if (step != null)
            {
                // Get the object to generate its code...
                step.generate(code);
            }
        }

        // Generate the code for catching the exception.
        code.unindent().append("} catch(Exception ex) {").newLine().indent();
        // Names declared here are looked up again by getName below and freed by releaseName once
        // the catch body is written, so the handler code generated in between can refer to them.
        String ex = code.declareName("exr");
        code.append("RSBException " + ex + " = null").endStatement();
        code.append("if (ex instanceof RSBException) " + ex +
                                                  " = (RSBException) ex").endStatement();
        // Mirrors the run-time path: exceptions that are not script exceptions are wrapped with
        // type "system".
        code.append("else " + ex + " = new RSBException(\"system\"," +
                                    "CoreException.getExceptionMessage(ex))").endStatement().newLine();
        code.append("boolean ").append(code.declareName("caughtEx")).
                    append(" = false").endStatement();

        if (this.handlers.size() > 0)
        {
            for (int i = 0; i < this.handlers.size(); i++)
            {
                ErrorHandler2 handler = (ErrorHandler2)
                                    this.handlers.elementAt(i);
                // Each handler's generated code is placed inside the catch body in registration
                // order.
                handler.generate(code);
            }
        }

        // If caughtEx is still false after the handler code, the wrapped exception is rethrown,
        // matching the rethrow in handleError.
        code.append("if(!").append(code.getName("caughtEx")).
                    append(") throw ").append(code.getName("exr")).
                    endStatement();

        // Release names.
        code.releaseName("caughtEx");
        code.releaseName("exr");

        // The finally clause is always emitted, and stays empty when no finally block was
        // registered.
        code.unindent().append("} finally {").newLine().indent();

        // Generate the finally block.
        if (this.finallyBlock != null)
        {
            this.finallyBlock.generate(code);
        }

        code.unindent().append("}").newLine();
    }
}
