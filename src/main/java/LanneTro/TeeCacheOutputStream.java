/*
 * Duplicates every byte written to a primary stream and a cache buffer, skipping either one once
 * it is null. With ignoreCacheErrors set, as it is by default, a failing cache write is logged
 * through the request context and swallowed. A primary write failure always reaches the caller,
 * and the cache write for that call is then skipped. close() shuts both and nulls them, while
 * closeCache() drops only the cache side, so later writes reach the primary alone.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream writing to a primary stream and a cache stream.
 */

class TeeCacheOutputStream extends OutputStream {
  private RequestContext cacheLogger = null;
  /**
   * When false, cache write exceptions propagate to the caller instead of being logged.
   */
  public boolean ignoreCacheErrors = true;

  private OutputStream primaryOut = null;
  private FileOutputBuffer cacheOut = null;

  public TeeCacheOutputStream(OutputStream primaryOut, FileOutputBuffer cacheOut, RequestContext cacheLogger)
  throws IOException {

    this.primaryOut = primaryOut;
  	this.cacheOut = cacheOut;
    this.cacheLogger = cacheLogger;
  }


  @Override
  public void close() throws IOException {

  	if (primaryOut != null) {
    	primaryOut.close();
    	primaryOut = null;

	  	// If primaryOut.close() throws, the cache stays open and non-null, so closeCache() can
	  	// still release it.
	  	if (cacheOut != null) {
  	  	cacheOut.close();
  	  	cacheOut = null;
    	}

  	}	else if (cacheOut != null) {
  	  cacheOut.close();
  	  cacheOut = null;
    }
  } // end of close

  
	public void closeCache() throws IOException {

  	if (cacheOut != null) {
  	  cacheOut.close();
  	  cacheOut = null;
    }
	}

	public FileOutputBuffer getCacheOut() {
		return cacheOut;
	}
	
  @Override
  public void flush() throws IOException {

    if (primaryOut != null) {
      primaryOut.flush();
    }

    if (cacheOut != null) {
      cacheOut.flush();
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    
    if (primaryOut != null) {
      primaryOut.write(b);
    }
    
    if (cacheOut != null) {
      if (!ignoreCacheErrors) {
        cacheOut.write(b);
      } else {
        try {
          cacheOut.write(b);
        } catch (Exception e) {
          cacheLogger.requestInfo.logError("", "Could not write to cache stream.", e);
        }
      }
    }
  }

  @Override
  public void write(int b) throws IOException {
  	
    if (primaryOut != null) {
      primaryOut.write(b);
    }
    
    if (cacheOut != null) {
      if (!ignoreCacheErrors) {
        cacheOut.write(b);
      } else {
        try {
          cacheOut.write(b);
        } catch (Exception e) {
          cacheLogger.requestInfo.logError("", "Could not write to cache stream.", e);
        }
      }
    }
  }
}
