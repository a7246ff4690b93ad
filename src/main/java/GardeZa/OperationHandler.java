/*
 * Runs a named operation for a request. A handler is built either from an operation string, which
 * is parsed into a short name and parameters, or from an ExpressionSource. A missing definition is
 * loaded from the RequestContext by short name on first use. process rebuilds the inbound
 * parameters. processOperation then either writes the operation description for the info action,
 * or builds input and output items and runs the expression. The OperationInfo and the next handler
 * are cached in fields, so process(RequestContext, RsbItem) forwards only after processOperation
 * has stored the delegate.
 */
package GardeZa;

import java.util.Vector;

/**
 * Executes an RSB operation expression (or stored expression)
 */
public class OperationHandler implements SessionHandler, FeedHandler {
  private String shortName;
  private ExpressionSource definition;
  private String name;
  /**
   * Built lazily from the definition's name text by load or processOperation, then reused by every
   * later call.
   */
  private OperationInfo result = null;
  private FeedHandler delegate = null;
/**
 * Set by reset and appended to the operation string each time process re-parses parameters.
 */
private String pathPrefix="";

  private String sql="";

  private RsbItem params= new RsbItem();

  public OperationHandler(String operationName) throws ApiException2 {
    sql=operationName;
    String[] names=new String[1];
    // parseDefinition fills params and writes the parsed short name into names[0], which becomes
    // both shortName and the reported name.
    StringUtil3.parseDefinition(sql,params,names);
    shortName=names[0];
    name = shortName;
  }

  public OperationHandler(ExpressionSource definition) throws ApiException2{
    this.definition = definition;
    shortName=StringUtil3.nameOf(definition);
    // Handlers built from an expression report the fixed name "RSBOperation" in their
    // OperationInfo; shortName is still used as the error source.
    name = "RSBOperation";
  }

  public void reset(String pathPrefix) {
    this.pathPrefix = pathPrefix;
  }

  public OperationInfo load(RequestContext requestInfo)
      throws ApiException2 {
        if (definition==null) {
            definition=requestInfo.loadExpression(shortName);
        }

    if (this.result == null) {
       this.result = new OperationInfo(name);
        String description = definition.getName();
        if (description != null) {
          result.loadFromText(description);
        }
    }
    return this.result;
  }

  public void process(RequestContext requestInfo, boolean feedMode)
      throws ApiException2 {
    // params is replaced on every run and re-parsed from the operation name, if there is one.
    params= new RsbItem();
    if (definition==null) {
            definition=requestInfo.loadExpression(shortName);
    }
    // Only handlers built from an operation string have a non-empty sql. The current pathPrefix is
    // appended before parsing, and passing null for the names array means only parameters are
    // taken.
    if (sql.length()>0) {
            StringUtil3.parseDefinition(sql+pathPrefix,params,null);
    }

    processOperation(definition, requestInfo);
  }

  private void runOperation(ExpressionSource expression,RsbContext rsbContext) throws ApiException2 {
    // An index other than -1 means Operation3 has a precompiled binding. Its result is set from
    // all bus items (filter "*"), and each of its inputs is added to the current item, advancing
    // one row per input. Otherwise the expression is applied directly.
    int bindingId=Operation3.findIndex(expression);
    if (bindingId!=-1){
      //if we've got a compiled expression then we'll run
        BusItemAdapter busItemAdapter = (BusItemAdapter)rsbContext.getBusItem();
      Operation3.setResult(new BusItemAdapter(busItemAdapter.getBus().filter("*", true)),bindingId);
      ConnectionSettings4[] bus1 = Operation3.getInputs(bindingId);
      for (int i=0;i<bus1.length;i++) {
        rsbContext.getCurrentItem().add(bus1[i]);
        rsbContext.nextRow();
      }
    }else{
      // alternatively, we'll run the expression normally
      expression.apply(rsbContext);
    }
  }


  public void processOperation(ExpressionSource expression,RequestContext requestInfo) throws ApiException2 {
    if(result==null){
      this.result=new OperationInfo(name);
      String description = expression.getName();
      if (description != null) {
        result.loadFromText(description);
      }
    }
    // Only the action "info" takes this branch; a null action or any other value runs the
    // operation.
    if (requestInfo.options.action!=null && requestInfo.options.action.equals("info")) {
      // if $action=info then just write out the description
      result.writeResponse(requestInfo);
    } else {
      //process the operation
      RsbItem inbound=params;
      // The parsed parameters and the request's input parameters are combined into one inbound
      // item, which feeds buildResultItem.
      inbound.addChild(requestInfo.getInputParams());

      RsbItem outbound = result.buildResultItem(inbound,requestInfo);

      // In non-strict mode the inbound item is also attached under the output item.
      if (!result.strict) {
    	  outbound.addChild(inbound);
      }

      BusItemAdapter rsbItem=new BusItemAdapter(outbound);
      BusItemAdapter params=new BusItemAdapter(requestInfo.getInputParams());
      BusItemAdapter params2=new BusItemAdapter(requestInfo.getRequestItem());

      RsbItem msg=requestInfo.getRequestItem();
      String prefix = result.getPrefix();
      // Stored before the run so that process(RequestContext, RsbItem), called during it, can
      // forward parameters to the next handler.
      this.delegate = requestInfo.getNextHandler();
      if (!StringUtil3.isBlank(prefix)) {
        params.setPrefix(prefix);
      }
      try{
        // _path holds the top of the script stack only while the run lasts; the finally block
        // clears it whether the run succeeds or throws.
        msg.putValue("_path", (String) requestInfo.scriptStack.peek());
        runOperation(expression,new RsbContext(requestInfo,rsbItem,params,params2,this));
      } catch (Exception e) {
        // LocatedException and ItemReadOnlyException pass through unchanged. An ApiException2 with
        // no source is rethrown with shortName as its source. Any other exception is wrapped with
        // shortName as its source.
        if (e instanceof LocatedException) {
          throw (LocatedException)e;
        }
        if (e instanceof ItemReadOnlyException) {
          throw (ItemReadOnlyException)e;
        }
        if (e instanceof ApiException2) {
          if (((ApiException2)e).getSource() == null || ((ApiException2)e).getSource().length() == 0) {
            throw new ApiException2(shortName, ((ApiException2)e).getMessage(), ((ApiException2)e).getMessageText());
          } else {
            throw (ApiException2)e;
          }
        } else {
          throw new ApiException2(shortName, e.getMessage(), e);
        }
      }
      finally{
        msg.setValuesFor("_path", (Vector)null);
      }
    }
  }

  public void process(RequestContext requestInfo, RsbItem params) throws ApiException2 {
    // Does nothing until processOperation has stored a next handler. The request item is attached
    // under the parent params unless both are the same object, and then params are forwarded.
    if (this.delegate != null) {
      RsbItem parentParams = requestInfo.getParentParams();
      RsbItem requestItem = requestInfo.getRequestItem();
      if (parentParams != requestItem) {
        parentParams.addChild(requestItem);
      }
      this.delegate.forwardParams(requestInfo, params);
    }
  }
}
