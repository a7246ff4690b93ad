package LanneTro;

/**
 * Registers with the parent using COUNT_NAME and a fixed argument of 4.
 */
class DefaultCipherSpec extends AggregateFunction {

   /**
    *  Constructor for the DefaultCipherSpec object
    */
   public DefaultCipherSpec() {

      super (COUNT_NAME, 4);
   }
}
