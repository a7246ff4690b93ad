/*
 * Holds vendor, product and version strings as compile-time constants.
 */
package LanneTro;

/**
 *  Product information.
 */
public class ProductInfo
{
    public final static String vendorName  = "ExampleSoft";
    public final static String productName = "Redis";

    public final static String version = "18.0.6684.0";
}
