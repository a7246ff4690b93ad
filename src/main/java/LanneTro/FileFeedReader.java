package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The FileFeedReader class implements a remote feed service that reads feeds from
 * local disk.
 * 
 */
public class FileFeedReader implements RequestHandler2 {
	private String fileName = "";
	private ResponseReader parser = null;
	private String basePath = "";

	/**
     * Constructs a Local file feed reader.
     * 
     * @param fileName the name of the file to read feeds from.
     */
	public FileFeedReader(String fileName) {
		// The constructor argument becomes the base path. The file part comes later through
		// onWarning.
		this.basePath = fileName;
	}

	/**
     * Constructs a Local file feed reader.
     * 
     * @param fileName the name of the file to read feeds from.
     * @param caching not used.
     */
	public FileFeedReader(String fileName, boolean caching) {
		// The caching flag is ignored.
		this.basePath = fileName;
	}

	/**
     * 
     * Sets the remaining part of the file path, which is appended to the base path.
     * 
     * @param partialFileName the remaining part of the file path specified to the rss:call statement.
     */    
	@Override
	public void onWarning(String partialFileName) {
		this.fileName = partialFileName;
	}

    /**
     * Reads feeds from the file whose path was built from the base path and the partial path.
     * 
     * @param caller the execution context.
     * @param decode not used.
     */
    @Override
    public void respond(RequestContext caller, boolean decode) throws FunctionException {
        // The two parts are joined without a separator, so one of them must supply it.
        String file = basePath + fileName;
        InputStream in = null;

        try {
            byte[] buf = new byte[2048];
            int n = 0;

            String path = file;
            // Strip file:// protocol if provided.
            if (file.startsWith("file://")) {
                path = file.substring(7);
            }

            path = NameUtils.resolvePath(caller, path);

            // Containment is checked only when a base path exists. The base is stripped and
            // resolved the same way as the full path, so both are compared in the same form.
            if (basePath.length() > 0) {
                String base = basePath;
                if (base.startsWith("file://")) {
                    base = base.substring(7);
                }
                base = NameUtils.resolvePath(caller, base);
                if (!isWithinBase(base, path)) {
                    throw new IOException("The path is outside the base folder.");
                }
            }

            in = new FileInputStream(path);

            parser = new ResponseReader(caller);

            // Each chunk of up to 2048 bytes is converted to text and passed to the parser
            // separately.
            while ((n = in.read(buf)) != -1) {
                String xml = StringUtil4.toText(buf, 0, n);
                parser.write(xml);
            }

            // A parser error is reported only after the whole file has been read.
            if (parser.getErrorCode() != null) {
                throw new FunctionException(parser.getErrorCode(), parser.getErrorMessage());
            }
        } catch (IOException ex) {
            // Only IOException is wrapped here, including a missing file and the containment
            // failure above. FunctionException from the parser passes through unchanged.
            throw new FunctionException("rsb:call", "The feed file " + file + " could not be read because of the following error. " + ServiceException.messageOf(ex));
        } finally {
            try {
                // A failure while closing is ignored, so it cannot hide the original error.
                if (in != null) in.close();
            } catch (IOException ex) {
            }
        }
    }

	private static boolean isWithinBase(String base, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String baseFull = new File(base).getCanonicalPath();
		String pathFull = new File(path).getCanonicalPath();
		// When the base ends with a separator, the path must equal the base or continue after a
		// separator. Otherwise the canonical path only has to start with the canonical base.
		if (base.endsWith("/") || base.endsWith(File.separator)) {
			String prefix = baseFull.endsWith(File.separator) ? baseFull : baseFull + File.separator;
			return pathFull.equals(baseFull) || pathFull.startsWith(prefix);
		}
		return pathFull.startsWith(baseFull);
	}

	/**
     * Info is not available for file calls, so this method always throws.
     * 
     * @param caller the execution context.
     */
	@Override
	public OperationInfo createWriter(RequestContext caller) throws FunctionException {
		throw new FunctionException("info_not_available", "Info is not available for file calls.");
	}

}
