/*
 * Named formatter that turns argument strings into text under connection settings.
 */
package GardeZa;

public interface ValueFormatter {
    String getName();

    String format( ConnectionSettings4 settings,String[] args) throws ApiException2;
}
