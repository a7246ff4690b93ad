/*
 * Declares an empty package-private subclass of AttributeBase with a no-argument constructor.
 */
package GardeZa;

class OracleDialectAdapter extends AttributeBase {
    OracleDialectAdapter() {
    }
}
