package LanneTro;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files.
 */
class TempFileFactory implements FileLocator
{
    /**
     * Creates a temp file in the default directory
     *
     * @exception PgpException if file creation fails.
     */
    public File locate()
        throws PgpException
    {
        // A null directory means the system default temporary directory.
        return locate(null);
    }

    /**
     * Creates a temp file.
     *
     * @param directory the directory for the temp file; if it does not
     * exist, the default directory is used.
     *
     * @exception PgpException if file creation fails.
     */
    public File locate(String directory)
        throws PgpException
    {
        try
        {
            File dir = null;

            if (directory != null && directory.length() > 0)
            {
                dir = new File(directory);
                // A directory that does not exist falls back to the default and is not created.
                if (!dir.exists())
                    dir = null;
            }

            // The prefix meets createTempFile's three-character minimum. A null suffix gives
            // ".tmp".
            return File.createTempFile("ipw", null, dir);
        }
        catch (IOException ex)
        {
            String message = "Error creating temporary file: " +
                                PgpException.messageOf(ex);
            // IO failures are wrapped with code 285.
            throw new PgpException(285, message);
        }
    }

}
