/*
 * Creates a packet whose tag is set to 10 on construction.
 */
package LanneTro;

class DefaultRetryPolicy extends PgpPacket {
    public DefaultRetryPolicy() {
        setTag(10);
    }
}
