/*
 * Resolves a File either for a given directory or as the default.
 */
package GardeZa;

import java.io.File;

interface FileLocator
{
  public abstract File getFile(String directory)
    throws CodedException2;
  
  public abstract File getDefaultFile()
    throws CodedException2;
}
