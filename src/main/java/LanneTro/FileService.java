package LanneTro;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The file service of a request context: opens files on whichever store their path names.
 */
public interface FileService {
   /**
    * The mode holds the flags 'r', 'w', '+' and 'f' of FileServiceRouter.
    */
   OutputStream openOutputStream(String path, String mode, boolean flag) throws IOException, FunctionException;
}
