/*
 * Lists modules by writing one output row per jar, filled from its manifest attributes. apply
 * reads the connector, operation and assembly inputs, then either scans registered sources or
 * reads one external jar. With only an operation filter it reports the first source whose
 * operation matches and stops. Otherwise it reports every registered source sorted by name.
 * addConnectorInfo checks the stored connector filter before opening each jar, so the filters must
 * be set before any row is added.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class ConnectorLister implements ExpressionSource
{
  /**
   * Both filters start as the wildcard "*" but are overwritten from the inputs on every apply
   * call.
   */
  private String operationFilter = "*";
  private String connectorFilter = "*";

  public ConnectorLister() {}

  @Override
  public String getName()
  {
    return "<rsb:info desc='Lists all available modules or reads modules information from a specified assembly.' treatas='list'><ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/><input name=connector desc='To select the connector to be listed based on name.' default='*'/><input name=operation desc='To select the modules based on an operation name.' default='*'/><input name=assembly desc='The assembly to read the module information from.'/><input name=listinfo desc='To optionally list the info of the connector.' def='false' values='false, true'/><output name=connector desc='The name of the module.'/><output name=library desc='The name of the library that contains the module.'/><output name=description desc='The description of the module.'/><output name=title desc='The title of the module.'/><output name=company desc='The company that authored the module.'/><output name=product desc='The name of the product.'/><output name=copyright desc='The copyright of the module.'/><output name=version desc='The version of the module.'/><output name=info desc='The info of the connector.'/><output name=date desc='The creation date of the module.'/><output name=keywords desc='Keywords that describe the utility of the connector.'/></rsb:info>";
  }

  @Override
  public void apply(TableAccessor t)
    throws ApiException2
  {
    connectorFilter = t.getAttribute("connector");
    operationFilter = t.getAttribute("operation");

    String aArchiveName = t.getAttribute("assembly");
    StringUtil.isTrue(t.getAttribute("listinfo"));

    // The accessor must be a DataSessionImpl, or the cast throws ClassCastException.
    RequestContext session = ((DataSessionImpl)t).getSession();
    try {
      if (aArchiveName == null) {
        OperationRegistry fr = new OperationRegistry();
        fr.load(session, true);

        // The operation search runs only when the operation filter is set and the connector filter
        // is still the wildcard; any other combination lists all sources.
        if ((!operationFilter.equals("*")) && (connectorFilter.equals("*"))) {
          OperationRef[] fnames = fr.getOperations();
          for (int i = 0; i < fnames.length; i++) {
            OperationRef fname = fnames[i];
            // An operation matches on its label, its class name, or its class name with the
            // "rssbus." prefix; for example filter "Foo" matches class "rssbus.Foo".
            if ((!StringUtil3.matches(fname.getLabel(), operationFilter)) && (!StringUtil3.matches(fname.getClassName(), operationFilter)) &&
              (!StringUtil3.matches(fname.getClassName(), "rssbus." + operationFilter))) continue;
            SourceFile entry = fr.findSource(fname.getKey());
            if (entry != null) {
              addConnectorInfo(t, entry.getName(), new File(entry.getPath()));
              // Only the first operation that has a source file is reported; the loop ends there.
              return;
            }
          }
        } else {
          SourceFile[] entries = fr.getSources();
          // Sources are sorted by name so the rows come out in a stable alphabetical order.
          Arrays.sort(entries, new ConnectorNameComparator());

          for (int i = 0; i < entries.length; i++) {
            addConnectorInfo(t, entries[i].getName(), new File(entries[i].getPath()));
          }

        }
      }
      else
      {
        // An explicit assembly is resolved against the session and reported under the key
        // "external", which still has to pass the connector filter.
        String libraryName = OperationRegistry.resolvePath(session, aArchiveName);
        File libraryFile = new File(libraryName);

        addConnectorInfo(t, "external", libraryFile);
      }
    }
    catch (IOException e) {
      throw new ApiException2("rsbListConnectors", "The operation could not be completed: " + e.getMessage());
    }
  }

  private void addConnectorInfo(TableAccessor t, String key, File libFile) throws IOException, ApiException2
  {
    // A key is kept if it matches the filter, or equals "rssbus." plus the filter, or that plus
    // "ops", ignoring case; for example filter "Csv" keeps "rssbus.csvops".
    if ((!StringUtil3.matches(key, connectorFilter)) && (!key.toLowerCase().equals("rssbus." + connectorFilter.toLowerCase())) &&
      (!key.toLowerCase().equals(new StringBuilder().append("rssbus.").append(connectorFilter.toLowerCase()).append("ops").toString()))) {
      return;
    }
    // The "anonymous" key never produces a row.
    if (key.equals("anonymous")) {
      return;
    }

    // The jar is opened only after the filters pass and is closed in the finally block even when
    // writing an output fails.
    JarFile j = new JarFile(libFile.getAbsolutePath());
    try {
    // A jar without a manifest makes getManifest return null; its attributes are then empty.
    Manifest manifest = j.getManifest();
    Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
    t.setPrefix("rsb");
    t.setOutput("library", libFile.getName());
    t.setOutput("connector", key);
    t.setOutput("Company", attributes.getValue("Company"));
    t.setOutput("Configuration", attributes.getValue("Configuration"));
    t.setOutput("Copyright", attributes.getValue("Copyright"));
    t.setOutput("Description", attributes.getValue("Description"));
    t.setOutput("Product", attributes.getValue("Product"));
    // Title and version come from the standard Specification-Title and Implementation-Version
    // attributes, while the other outputs use custom attribute names; a missing attribute gives a
    // null value.
    t.setOutput("Title", attributes.getValue("Specification-Title"));
    t.setOutput("Version", attributes.getValue("Implementation-Version"));
    String keywords = attributes.getValue("Keywords");
    // Keywords alone are replaced with an empty string when absent.
    if (keywords == null) {
      keywords = "";
    }
    t.setOutput("keywords", keywords);
    // pushItem ends the row, so every setOutput call for this module must come before it.
    t.pushItem("Module:" + key, "");
    } finally {
      j.close();
    }
  }

  /**
   * Scans the jar's entries, turns each ".class" path into a dotted class name, loads it and
   * checks whether it implements ExpressionSource; the first hit ends the scan.
   */
  private boolean hasConnectorClass(JarFile j) {
    Class icl = ExpressionSource.class;
    boolean foundClass = false;
    try {
      for (Enumeration enum1 = j.entries(); enum1.hasMoreElements(); ) {
        ZipEntry z = (ZipEntry)enum1.nextElement();
        String zipName = z.getName().replace('/', '.');
        if ((zipName.endsWith(".class")) &&
          (icl.isAssignableFrom(Class.forName(zipName.substring(0, zipName.length() - ".class".length()))))) {
          foundClass = true;
          break;
        }
      }
    }
    catch (Throwable e)
    {
    }

    return foundClass;
  }

  /**
   * Orders sources by name with String.compareTo, so the order is case-sensitive.
   */
  class ConnectorNameComparator implements Comparator
  {
    @Override
    public int compare(Object lo, Object ro)
    {
      SourceFile left = (SourceFile)lo;
      SourceFile right = (SourceFile)ro;

      return left.getName().compareTo(right.getName());
    }
  }
}
