/*
 * Writes bytes to a file. When a positive size limit is set and the name contains '?' but does not
 * start with it, writing moves to a new numbered file each time the limit is reached. The
 * constructor opens the first file. The write methods count bytes in bytesWritten and call
 * openFile once that count reaches sizeLimit. fileIndex increases by one for each numbered file
 * opened and numbers the next one.
 */
package GardeZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RotatingFileOutputStream
    extends OutputStream
{
    OutputStream    out = null;
    private boolean overwrite = false;
    private String  fileName = "";
    /**
     * A sizeLimit of zero or less turns off chunking and rotation completely.
     */
    private long    sizeLimit = 0,
                    bytesWritten = 0;
    private int     fileIndex = 0;

    public RotatingFileOutputStream( String fileName, long sizeLimit,
        boolean overwrite ) throws ErrorUtil
    {
        this.sizeLimit = sizeLimit;
        this.fileName = fileName;
        this.overwrite = overwrite;
        openFile( fileName );
    }

    // Closes the current file and opens the next one; a run of '?' in the
    // name is replaced by the zero-padded file index when a size limit is set.
    // Without such a run the current file is kept open on rotation.
    private void openFile( String fileName ) throws ErrorUtil
    {
        boolean         fileExists;
        String          idxStr;
        int             firstIdxPos, numIdxChars;
        
        // Only the first call, when out is still null, or a rotating name gets past this point.
        if ((out != null) && !((sizeLimit > 0) && (fileName.indexOf("?") > 0))) {
            bytesWritten = 0;
            return;
        }
        try {
            if (out != null)
                out.close();
        }
        catch (IOException ex) {
            throw new ErrorUtil(304, "Error closing file \""
                + fileName + "\".");
        }
        bytesWritten = 0;
        if ((sizeLimit > 0) && (fileName.indexOf("?") > 0)) {
            firstIdxPos = fileName.indexOf("?");
            numIdxChars = 0;
            for (int x = firstIdxPos; x < fileName.length(); x++) {
                if (fileName.charAt( x ) == '?')
                    numIdxChars++;
                else
                    break;
            }
            // With "log??.txt" and fileIndex 3, idxStr is padded to "03", giving "log03.txt"; an
            // index wider than the run, such as 123 for "??", is written in full.
            idxStr = "" + fileIndex;
            while (numIdxChars > idxStr.length())
                idxStr = "0" + idxStr;
            // Only the parameter is rewritten; the field still holds the pattern, so each rotation
            // substitutes into it again.
            fileName = fileName.substring(0, firstIdxPos) + idxStr
                + fileName.substring(firstIdxPos
                + numIdxChars);
            fileIndex++;
        }
        fileExists = new File(fileName).exists();
        // The overwrite check runs for every file opened, so a rotation can fail partway through a
        // write.
        if (!overwrite && fileExists)
            throw new ErrorUtil(8, "File \"" + fileName
                + "\" exists and Overwrite is set to false.");
        try {
            out = new FileOutputStream(fileName);
        }
        catch (IOException ex) {
            throw new ErrorUtil(3, "Cannot create file \""
                + fileName + "\".");
        }
    }

    public void write( byte[] data ) throws IOException
    {
        write( data, 0, data.length );
    }

    public void write( byte[] data, int offset, int len ) throws IOException
    {
        if( data == null )
            throw new NullPointerException();
        else if( (offset < 0) || (offset > data.length) || (len < 0) ||
                 ((offset + len) > data.length) || ((offset + len) < 0) )
            throw new IndexOutOfBoundsException();
        else if( len == 0 )
            return;

        // The loop splits the write into chunks that fit the room left. With limit 100, 90 bytes
        // already written and 25 to write, 10 bytes go to the current file, the file rotates, then
        // 15 bytes go to the next.
        while (len > 0)
        {
            int bytesToWrite = len;
            if (sizeLimit > 0)
                bytesToWrite = (int)Math.min(len, sizeLimit - bytesWritten);

            out.write( data, offset, bytesToWrite );
            offset += bytesToWrite;
            len -= bytesToWrite;
            bytesWritten += bytesToWrite;

            if (sizeLimit > 0 && bytesWritten >= sizeLimit)
                openFile( fileName );
        }
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }

    public void write(int b)
        throws ErrorUtil
    {
        // Unlike the array writes, this method rotates before writing, so a full file is swapped
        // only when the next byte arrives.
        if(sizeLimit > 0 && bytesWritten >= sizeLimit)
            openFile(fileName);
        try
        {
            out.write(b);
        }
        catch (IOException ex)
        {
            // An IOException from the write itself is reported with code 3 and the pattern name.
            throw new ErrorUtil(3, "Cannot create file \""
                + fileName + "\".");
        }
        bytesWritten++;
    }
    public int getFileIndex() { return fileIndex; }
}
