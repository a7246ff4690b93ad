package LanneTro;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Base class for readers.
 *
 */
abstract class FeedReader {

  /**
   * XML reader.
   */
  public static FeedReader xmlReader = new RssWriterBase();
  /**
   * JSON reader.
   */
  public static FeedReader jsonReader =

      new JsonFormatStream();
  /**
   * ATOM reader.
   */
  public static FeedReader atomReader =
      new AtomEntryWriter();
  /**
   * RSS reader.
   */
  public static FeedReader rssReader = new RssItemWriter();
  /**
   * vCard reader.
   */
  public static FeedReader vcardReader =
      new VCardReader();
  /**
   * The context.
   */
  private TokenStore context = null;

  /**
   * Returns the reader for the format named in the context.
   */
  public static FeedReader create(TokenStore context) throws FunctionException {

    if (context == null) {
      throw new FunctionException("rsb"
          + ":context", "The context cannot be null.");
    }

	/*
     * Get the format parameter value.
	 */
    String format = context.getStringValue("format");

	/*
     * Select the reader for the format.
	 */
    FeedReader reader = null;
    // Format matching ignores case; an absent format with a null value throws here.
    format = format.toUpperCase();

    if (format.equals("XML")) {
      reader = new RssWriterBase();

    } else if (format.equals("JSON")) {
      reader = new JsonFormatStream();

    } else if (format.equals("RSS")) {
      reader = new RssItemWriter();

    } else if (format.equals("ATOM")) {
      reader = new AtomEntryWriter();

    } else if (format.equals("VCARD")) {
      reader = new VCardReader();

    }

    if (reader == null) {
      throw new FunctionException("rsb" + ":format",
          "Unable to read the item from the "
              + "file. The format of the file is not supported.");
    }

    // Each call gets a new reader, so init and setContext change only the state this caller sees.
    reader.init();
    reader.setContext(context);

    return reader;
  }

  /**
   * Set the context.
   */
  void setContext(TokenStore context) {
    this.context = context;
  }

  /**
   * Get the context.
   */
  TokenStore getContext() {
    return context;
  }

  TokenStore getTarget() { return getContext(); }

  TokenStore getItemSource() { return getContext(); }

  /**
   * Read the item from the reader.
   */
  public abstract void read(
      InputStreamReader reader) throws FunctionException;

  /**
   * Write the item to the writer.
   */
  public abstract void write(
      OutputStreamWriter writer) throws FunctionException;

  /**
   * Initialize the reader.
   */
  public abstract void init();

  /**
   * Check the context and throw an exception if not present.
   */
  protected void checkContext()
      throws FunctionException {

    if (getContext() == null) {

      throw new FunctionException("rsb"
          + ":context", "Cannot retrieve the execution context.");
    }
  }

  protected void prepare() throws FunctionException { checkContext(); }
}
