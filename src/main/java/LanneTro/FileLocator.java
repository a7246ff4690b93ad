/*
 * Supplies a File on request, with or without a seed string.
 */
package LanneTro;

import java.io.File;

interface FileLocator {

  File locate() throws PgpException;

  File locate(String seed) throws PgpException;
  
}
