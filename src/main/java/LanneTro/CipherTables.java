/*
 * Holds four constant byte tables as public static fields.
 */
package LanneTro;

class CipherTables {
    public static final byte[] TABLE_A = {2, 8, 9, 10, 11, 1, 3};
    public static final byte[] TABLE_B = {1, 16, 17};
    public static final byte[] TABLE_C = {3, 2, 9, 8, 7, 4, 10, 1};
    public static final byte[] TABLE_D = {1, 2, 3, 0};
}
