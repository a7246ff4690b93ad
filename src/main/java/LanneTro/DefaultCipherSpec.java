package LanneTro;

/**
 * Registers with the parent using DEFAULT_KIND and a fixed argument of 4.
 */
class DefaultCipherSpec extends AggregateFunction {

   /**
    *  Constructor for the DefaultCipherSpec object
    */
   public DefaultCipherSpec() {

      super (DEFAULT_KIND, 4);
   }
}
