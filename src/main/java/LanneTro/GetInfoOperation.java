package LanneTro;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GetInfoOperation implements ProcedureCall
{
  public GetInfoOperation()
  {
  }

  /**
   * Returns the metadata describing the inputs and outputs of this operation.
   *
   * @return the operation info as an rsb:info document.
   */
  @Override
  public String getName()
  {
    // Every operation's getName returns an rsb:info document like this one. getInfoFromOperation
    // depends on that to read other operations' descriptions.
    return ("<rsb:info desc='Gets the usage information for an operation.' treatas='list'>" +
        "<ns prefix='info' name='http://www.rssbus.com/ns?RsbOps/v2/'/>" +
        "<input name=name desc='Name of the operation.' required='true'/>" +
        "<input name=info_xml desc='If info_xml is specified the operation simply generates a feed out of it.' default='' style='multi-line'/>" +
        "<input name=type desc='The type of attributes to list.' default=all value='all, input, output, namespace'/>" +
        "<input name=mask desc='List only the attributes whose name matches to the specified mask.' default='*'/>" +
        "<input name=assembly desc='The name of the assembly to probe for the specified operation.'/>" +
        "<output name=name desc='The name of the input or output attribute.'/>" +
        "<output name=type desc='The type of the attribute - input or output.'/>" +
        "<output name=description desc='Brief text describing the attribute.'/>" +
        "<output name=source desc='An optional profile element from which the input value may be read.'/>" +
        "<output name=req desc='If the attribute is required or not - only for input attributes.'/>" +
        "<output name=def desc='The default for an input attribute if specified.'/>"+
        "</rsb:info>");
  }

  /**
   * Writes the usage information of the named operation to the request context.
   *
   * @param parms TokenStore for the function
   */
  @Override
  public void handle(TokenStore parms) throws FunctionException
  {
    // parms must actually be a ConnectionHandle, or this cast fails.
    RequestContext context = ((ConnectionHandle)parms).getContext();
    int type = OperationInfo.TYPE_SUMMARY;
    String name = parms.getStringValue("name");
    // A registered info handle answers directly, before type and mask are even read, so neither of
    // them is applied.
    if (parms.getHandle("info:" + name) != null)
    {
      ((OperationInfo)parms.getHandle("info:" + name)).respond(context);
      return;
    }
    String sType = parms.getStringValue("type");
    String sAssembly = parms.getStringValue("assembly");
    String sName = name;
    String sInfoXml = parms.getStringValue("info_xml");
    // The comparison ignores case; any other value, including the default "all", leaves
    // TYPE_SUMMARY.
    if (sType.toLowerCase().equals("input"))
      type = OperationInfo.TYPE_INPUT;
    else if (sType.toLowerCase().equals("output"))
      type = OperationInfo.TYPE_OUTPUT;
    else if (sType.toLowerCase().equals("namespace"))
      type = OperationInfo.TYPE_NAMESPACE;
    if (name.startsWith("database://"))
    {
      Connection conn = NameUtils.getConnection();
      if (conn == null)
        throw new FunctionException("databaseconn", "Unable to load the specified driver.");
      try
      {
        PreparedStatement statement = conn.prepareStatement("SELECT * FROM APP_SCRIPTS WHERE name=?");
        statement.setString(1, name.substring("database://".length()));
        ResultSet resultSet = statement.executeQuery();
        if (resultSet != null)
        {
          try
          {
            if (resultSet.next())
            {
              FileExecution operation = new FileExecution(null);
              operation.parse(null, name,
                   resultSet.getString("script"), null, null);
              OperationInfo defaultInfo = operation.script.getInfo();
              defaultInfo.setType(type);
              defaultInfo.setNamePattern(parms.getStringValue("mask"));
              defaultInfo.respond(context);
              return;
            }
          }
          finally { resultSet.close();  }
        }
      }
      catch (Exception ex)
      {
        // Every failure in this block, including one raised by respond, is reported as a
        // databaseconn FunctionException carrying the exception's message.
        throw new FunctionException("databaseconn", ServiceException.messageOf(ex));
      }
      finally
      {
        try
        {
          // Runs on every path, including the early return after a response, so the connection is
          // always closed.
          conn.close();
        }
        catch (Exception ex1)
        {
          throw new FunctionException("databaseconn", ServiceException.messageOf(ex1));
        }
      }
    }

    OperationInfo info = null;
    // Without info_xml the operation must be located; otherwise info_xml is loaded directly as the
    // description.
    if (sInfoXml == null || sInfoXml.length() == 0)
    {
      TypeDescriptor entry = null;
      if (sAssembly == null || sAssembly.length() == 0)
      {
        PluginLoader loader = new PluginLoader();
        loader.load(context);
        // The name is mapped to its ops class name when that mapping returns non-null, then
        // lowercased for the loader lookups.
        String opsClassName = FormatterUtil.toOpsClassName(name);
        if (opsClassName != null)
          name = opsClassName;
        name = name.toLowerCase();
        // first try the name under the "rssbus." prefix
        entry = loader.getOperation("rssbus." + name);
        // then try the plain name
        if (entry == null)
          entry = loader.getOperation(name);
      }
      else
      {
        String docroot = null;
        PluginLoader loader = new PluginLoader();
        // With an assembly, only the jar at that assembly's library path is scanned, and the
        // lowercased name is looked up without the "rssbus." prefix.
        docroot = PluginLoader.getLibPath(context, sAssembly);
        loader.scanJar(new File(docroot));
        entry = loader.getOperation(name.toLowerCase());
      }
      if (entry == null)
      {
        // The fallback derives the package and class from sName, the name as given, not the mapped
        // and lowercased name.
        String typePackage = CodeWriter.toJavaPackage(sName);
        String className = CodeWriter.toClassName(sName);
        String fullName = typePackage + "." + className;
        // The schema is only consulted when the formatter reports a property for fullName with
        // argument 5.
        if (context.getFormatter().getProperty(fullName, 5) != null)
        {
          StreamProcessor root = context.findSchema(fullName);
          if (root != null && root.getOutput() != null)
          {
            info = root.getOutput().getInfo();
            if (info == null)
              throw new FunctionException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
            info.setType(type);
            info.setNamePattern(parms.getStringValue("mask"));
            info.respond(context);
            return;
          }
        }
        // The last fallback treats the raw value of sName as a file and reads it through fileRead.
        try
        {
          SettingsStore2 row = parms.getDefault();
          row.addProperty("file", parms.getRawValue(sName));
          SettingsStore2[] rows =  parms.getValues("fileRead", row);
          if (rows != null && rows.length > 0 && rows[0].getStringProperty("file:data")  != null)
          {
            FileExecution operation = new FileExecution(null);
            operation.parse(null,
                parms.getRawValue(sName),
                rows[0].getStringProperty("file:data"), null, null);
            // A parse that produces no script returns without writing any response.
            if (operation.script == null)
              return;
            OperationInfo defaultInfo = operation.script.getInfo();
            if (defaultInfo == null)
              throw new FunctionException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
            defaultInfo.setType(type);
            defaultInfo.setNamePattern(parms.getStringValue("mask"));
            defaultInfo.respond(context);
            return;
          }
          else
          {
            throw new FunctionException("rsbGetInfo", "File not found: " + sName);
          }
        }
        catch (Throwable ex)
        {
          throw new FunctionException("rsb:getinfo", "Operation " + name + " was not found or it does not define Info.");
        }
      }
      // A located class entry is described by the XML that its getName returns, under the name as
      // given.
      info = new OperationInfo(sName);

      info.setType(type);
      info.setNamePattern(parms.getStringValue("mask"));
      info.loadFromFile(getInfoFromOperation(entry));
    }
    else
    {
      info = new OperationInfo(sName);
      info.setType(type);
      info.setNamePattern(parms.getStringValue("mask"));
      info.loadFromFile(sInfoXml);
    }
    info.respond(context);
  }

  private String getInfoFromOperation(TypeDescriptor entry) throws FunctionException
  {
    ProcedureCall op = null;
    try
    {
      // The class is loaded by name and instantiated through CryptoProviderFactory. Any failure,
      // including a class that is not a ProcedureCall, becomes a FunctionException naming the
      // class.
      Class cls = Class.forName(entry.getClassName());
      op = (ProcedureCall)CryptoProviderFactory.newInstance(cls);
      // Loads the operation class by name and asks it for its own getName() text.
      return new String(op.getName().getBytes(), "UTF-8");
    }
    catch (Throwable ex)
    {
      throw new FunctionException("rsb:getinfo", "Could not load operation " + entry.getClassName());
    }
  }

}
