/*
 * Runs and generates code for an rsb:try element. While the script tree is built, addChild moves
 * catch handlers into a list and a single finally element into a field, removing them from the try
 * element so only the guarded children remain. Visiting with a request context runs those
 * children, hands any failure to the catch handlers in order, and always runs the finally element;
 * visiting with a CodeWriter emits matching Java source.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Vector;

public class TryBlock implements ProfileVisitor, Generatable {

    private Vector catchHandlers;
    private XmlNode2 tryElement;

	private FinallyElement finallyBlock = null;

    public TryBlock(XmlNode2 el) throws SourceError {
        this.tryElement = el;
        this.catchHandlers = new Vector();

        // Any attribute, counted from el.extras, is rejected at construction.
        if (el.extras == null || el.extras.size() == 0) {
        } else {
            throw new SourceError("rsb:try", "rsb:try should not have any attributes.", tryElement);
        }
    }

    @Override
    public void visit(RequestContext rc) throws FunctionException {

        // Pending output is flushed and the level set to the element's depth before the children
        // run.
        rc.flushPending();
        rc.setLevel(tryElement.depth);

		try {

			Enumeration EL = tryElement.getChildren().elements();
			while (EL.hasMoreElements()) {
				XmlNode2 el = (XmlNode2) EL.nextElement();
				ProfileVisitor cnt = (ProfileVisitor)el.userData;
				if (cnt != null) {
					cnt.visit(rc);
				}
			}

		} catch (FunctionException fex) {
			handleFailure(fex, rc);
		} catch (Exception ex) {
			// Other exceptions are wrapped with source system and the message from
			// ServiceException.messageOf, so catch handlers only ever see a FunctionException.
			FunctionException fex = new FunctionException("system", ServiceException.messageOf(ex));
			handleFailure(fex, rc);
		} finally {
			// The finally element runs on success, after a handled failure, and when the failure
			// is rethrown.
			if (finallyBlock != null) {
				finallyBlock.visit(rc);
			}
		}
    }

    private void handleFailure(FunctionException fex, RequestContext rc) throws FunctionException {
    	boolean handled = false;
        for (int i = 0; i < catchHandlers.size(); i++) {
            CatchElement ch = (CatchElement)catchHandlers.elementAt(i);
            ch.setException(fex);
            ch.visit(rc);
			// Each handler gets the exception and runs; the first that reports isCaught stops the
			// loop, and with no handlers or none catching, the exception is rethrown.
			handled = ch.isCaught();
			if (handled) {
				break;
			}
        }

        if (!handled) {
            throw fex;
        }
    }

    @Override
    public void addChild(XmlNode2 c) throws SourceError {

        if (c.userData instanceof CatchElement) {
            tryElement.removeChild(c);
            catchHandlers.addElement(c.userData);
        } else if (c.userData instanceof FinallyElement) {
	        // A second finally element is rejected; other child types stay in the try element.
	        if (finallyBlock != null) {
			    throw new SourceError("rsb:script", "rsb:finally can not be repeated within a rsb:script section.", tryElement);
		    } else {
				finallyBlock = (FinallyElement)c.userData;
				tryElement.removeChild(c);
		    }
        }
    }

    @Override
    public void visit(CodeWriter cw) throws FunctionException {
        if (cw instanceof CodeBuilder) {
            writeTryCode((CodeBuilder) cw);
        } else {
            cw.unsupported("rsb:try");
        }
    }

    private void writeTryCode(CodeBuilder cc) throws FunctionException {

        cc.appendCall("rsb:try").newline();

        cc.append2("try {").newline().indent();

        Enumeration EL = tryElement.getChildren().elements();
        while (EL.hasMoreElements()) {
            XmlNode2 el = (XmlNode2) EL.nextElement();
            ProfileVisitor cnt = (ProfileVisitor)el.userData;
            if (cnt != null) {
                cnt.visit(cc);
            }
        }

        cc.outdent().append2("} catch(Exception ex) {").newline().indent();

        // The exr and caughtEx variables are released only after the handlers and the rethrow line
        // are generated, so getVariable can still find them there.
        String ex = cc.newVariable("exr");

        cc.append2("RSBException " + ex + " = null").endStatement();
        cc.append2("if (ex instanceof RSBException) " + ex + " = (RSBException) ex").endStatement();
        cc.append2("else " + ex + " = new RSBException(\"system\",CoreException.getExceptionMessage(ex))").endStatement().newline();
        cc.append2("boolean ").append2(cc.newVariable("caughtEx")).append2(" = false").endStatement();

        int minHandlers = 0;

        if (catchHandlers.size() > minHandlers) {
            for (int i = 0; i < catchHandlers.size(); i++) {
                CatchElement ch = (CatchElement)catchHandlers.elementAt(i);
                ch.visit(cc);
            }
        }
        cc.append2("if(!").append2(cc.getVariable("caughtEx")).append2(") throw ").append2(cc.getVariable("exr")).endStatement();

        cc.releaseVariable("caughtEx");
        cc.releaseVariable("exr");

        cc.outdent().append2("} finally {").newline().indent();

        if (finallyBlock != null) {
        	finallyBlock.visit(cc);
        }

        cc.outdent().append2("}").newline();
    }
}
