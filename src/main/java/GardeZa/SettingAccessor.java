/*
 * Reads and writes ConnectionSettings4 values by string key; both calls may throw ApiException2.
 */
package GardeZa;

interface SettingAccessor {

    ConnectionSettings4 getSetting(String key) throws ApiException2;

    void setSetting(String key, ConnectionSettings4 value) throws ApiException2;
}
