package GardeZa;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GetInfoOperation implements ExpressionSource {

   // PUBLIC interface

   @Override
   public String getName()
   {
      // getName returns this operation's info markup rather than a plain name; readInfoText reads
      // the same method on other operations.
      return "<rsb:info desc='Gets the usage information for an operation.' treatas='list'>" +
             "<ns prefix='info' name='http://www.ops.example/ns?RsbOps/v2/'/>" +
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
             "<output name=def desc='The default for an input attribute if specified.'/>" +
             "</rsb:info>";
   }

   @Override
   public void apply(TableAccessor accessor) throws ApiException2
   {
      RequestContext ctx = ((RsbContext) accessor).getRequestContext(); 
      int type = OperationInfo.TYPE_ALL;
      String name = accessor.getParameter("name");
      // A cached OperationInfo under "info:" plus the name skips every lookup.
      if (accessor.getCachedValue("info:" + name) != null) {
         ((OperationInfo) accessor.getCachedValue("info:" + name)).writeResponse(ctx);
         return;
      }
      String strtype = accessor.getParameter("type");
      String assembly = accessor.getParameter("assembly");
      String origName = name;
      String info_xml = accessor.getParameter("info_xml");

      // Any other value, including all, leaves TYPE_ALL.
      if (strtype.toLowerCase().equals("input")) {
         type = OperationInfo.TYPE_INPUT;
      } else if (strtype.toLowerCase().equals("output")) {
         type = OperationInfo.TYPE_OUTPUT;
      } else if (strtype.toLowerCase().equals("namespace")) {
         type = OperationInfo.TYPE_NAMESPACE;
      }

      if (name.startsWith("database://")) { // We're loading from the database

         Connection conn = StringUtil3.openDatabase();
         if (conn == null) {
            throw new ApiException2("databaseconn", "Unable to load the specified driver.");
         }
         try {
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM APP_SCRIPTS WHERE name=?");
            stmt.setString(1,name.substring("database://".length()));
            ResultSet rs = stmt.executeQuery();
            if (rs != null) {
               try {
                  // Only the first matching row is used; when no row matches, resolution goes on
                  // below.
                  if (rs.next()) {
                     ExecCall exec = new ExecCall(null);
                     exec.load(null,name,rs.getString("script"),null,null);
                     OperationInfo info = exec.operation.getOperationInfo();
                     info.setType(type);
                     info.setFilter(accessor.getParameter("mask"));
                     info.writeResponse(ctx);
                     return;
                  }
               } finally {
                  rs.close();
               }
            }
         } catch (Exception e) {
            throw new ApiException2("databaseconn", ErrorUtil.formatMessage(e));
         } finally {
            // The connection is closed on every exit from the try, including the return after
            // writing.
            try { 
               conn.close(); 
            } catch (Exception e) {
               throw new ApiException2("databaseconn", ErrorUtil.formatMessage(e));
            }
         }

      }

      // Not found in the database: resolve the operation otherwise
      OperationInfo info = null;
      OperationRef  oper = null;

      // A non-empty info_xml skips all lookups.
      if (info_xml != null && info_xml.length() != 0) { // we've been supplied info_xml

         info = new OperationInfo(origName);
         info.setType(type);
         info.setFilter(accessor.getParameter("mask"));
         info.loadFromFile(info_xml);
         info.writeResponse(ctx);

      } else {

         if (assembly != null && assembly.length() != 0) { // we've been supplied a specific assembly to search through

            OperationRegistry registry = new OperationRegistry();
            String path = OperationRegistry.resolvePath(ctx, assembly);
            registry.addFile(new File(path));
            // The assembly lookup uses the lowercase name without alias mapping.
            oper = registry.findOperation(name.toLowerCase());

         } else { // we're going to try and resolve the operation

            OperationRegistry registry = new OperationRegistry();
            registry.initialize(ctx);
            // The alias replaces the name before lowercasing; the name with an "rssbus." prefix is
            // tried first, then the bare name.
            String alias = NameMapper2.mapAlias(name);
            if (alias != null) {
               name = alias;
            }
            name = name.toLowerCase();
            oper = registry.findOperation("rssbus." + name);
            if (oper == null) {
               oper = registry.findOperation(name);
            }

         }

         if (oper == null) { // we were unable to resolve

            // It's possible that it's an RSB Script in the cursor library
            String nameSpace = ClassNameUtil.getNamespace(origName) + "." + ClassNameUtil.getSimpleName(origName);
            if (ctx.getCatalog().get(nameSpace,5) != null) {
               CursorSource cs = ctx.getOperation(nameSpace);
               if (cs != null && cs.getCursor() != null) {
                  info = cs.getCursor().getOperationInfo();
                  if (info != null) {
                     info.setType(type);
                     info.setFilter(accessor.getParameter("mask"));
                     info.writeResponse(ctx);
                     return;
                  } else {
                     throw new ApiException2
                        ("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
                  }
               }
            }

            // If it is an RSB Script in the file system
            try {
               // Last resort: the original name is resolved as a file and read through the
               // fileRead function.
               ConnectionSettings4 input = accessor.createRecord();
               input.setValue("file", accessor.resolveFile(origName));
               ConnectionSettings4[] recs = accessor.callFunction("fileRead", input);
               if (recs != null && recs.length > 0 && recs[0].getValue("file:data") != null) {
                  ExecCall exec = new ExecCall(null);
                  exec.load(null,accessor.resolveFile(origName),recs[0].getValue("file:data"),null,null);
                  // A script that loads with no operation ends the call without writing a
                  // response.
                  if (exec.operation == null) { // empty script
                     return;
                  }
                  info = exec.operation.getOperationInfo();
                  if (info != null) {
                     info.setType(type);
                     info.setFilter(accessor.getParameter("mask"));
                     info.writeResponse(ctx);
                     return;
                  } else {
                     throw new ApiException2
                        ("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
                  }
               } else {
                  throw new ApiException2("rsbGetInfo", "File not found: " + origName);
               }
            } catch (Throwable t) {
               throw new ApiException2("rsb:getinfo", "Operation " + name + " was not found or it does not define Info.");
            }

         }

         // Registry hit: the description comes from the operation class.
         info = new OperationInfo(origName);
         info.setType(type);
         info.setFilter(accessor.getParameter("mask"));
         info.loadFromFile(readInfoText(oper));
         info.writeResponse(ctx);

      }
   }

   private String readInfoText(OperationRef op) throws ApiException2
   {
      try {
         // The class must implement ExpressionSource; any failure to load or create it is reported
         // as could not load.
         Class<?> cls = Class.forName(op.getClassName());
         ExpressionSource obj = (ExpressionSource) ExtensionLoader.instantiate(cls);
         return new String(obj.getName().getBytes(),"UTF-8");
      } catch (Throwable t) {
         throw new ApiException2("rsb:getinfo", "Could not load operation " + op.getClassName());
      }
   }

} // GetInfoOperation
