package LanneTro;

/**
 * Receives the result rows of a run one by one (as writable ItemViews).
 */
public interface RecordConsumer {
   /**
    * Called once for each result row of a run.
    */
   void accept(MetadataRow row) throws FunctionException;
}
