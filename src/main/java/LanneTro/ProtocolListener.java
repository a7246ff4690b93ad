package LanneTro;

/**
 * Receives result, status and error notifications while commands are
 * processed.
 */
public interface ProtocolListener
{
    /**
     * An error occurred during command processing.
     *
     * @param code  Error Code.
     * @param description   Error Description.
     */
    public abstract void onError(int code, String description);

    /**
     * A status response was received.
     *
     * @param status    Status Message.
     * @param code  Status Code.
     * @param parameter Status Parameter.
     */
    public abstract void onStatus(
                String status,
                int code,
                String parameter);

    /**
     * An unexpected reply was received.
     *
     * @param number  Unexpected Reply number.
     * @param reply Reply String.
     */
    public abstract void onWarning(int number, String reply);

    /**
     * An entry was received.
     *
     * @param number        Response number.
     * @param key           Entry key.
     * @param dn            DN of an ldap entry.
     * @param attributes    Attributes of an ldap entry.
     */
    public abstract void onEntry(
                int number,
                String key,
                String dn,
                String attributes);

    /**
     * Entry details were received.
     *
     * @param number        Response number.
     * @param key           Entry key.
     * @param dn            DN of an ldap entry.
     * @param dnAttribute1  First attribute of an ldap entry.
     * @param attributes    Attributes of an ldap entry.
     */
    public abstract void onDetail(
                int number,
                String key,
                String dn,
                String dnAttribute1,
                String attributes);

    /**
     * A list of values was received.
     *
     * @param responses     List of responses.
     */
    public abstract void onList(String[] responses);

    /**
     * Session information was received.
     *
     * @param name Parameter name.
     * @param value Parameter value.
     * @param lifetime Session lifetime.
     * @param ciphers Session ciphers.
     * @param resumable Whether the session is resumable.
     */
    public abstract void onSession(
                String name,
                String value,
                String lifetime,
                String[] ciphers,
                boolean resumable);

    /**
     * A certificate was received.
     *
     * @param certificate   Certificate data.
     * @param algorithm1    Certificate detail.
     * @param algorithm2    Certificate detail.
     * @param algorithm3    Certificate detail.
     * @param algorithm4    Certificate detail.
     * @param algorithm5    Certificate detail.
     * @param algorithm6    Certificate flags.
     */
    public abstract void onCertificate(
                byte[] certificate,
                String algorithm1,
                String algorithm2,
                String algorithm3,
                String algorithm4,
                String algorithm5,
                boolean[] algorithm6);

    /**
     * Server name.
     * @param name Parameter name.
     */
    public abstract void onName(
                String name);

    /**
     * A fields response was received.
     * @param number        Response number.
     * @param name          Field name.
     * @param description   Field description.
     * @param value         Field value.
     * @param optional      Additional field values.
     */
    public abstract void onFields(
                int number,
                String name,
                String description,
                String value,
                String[] optional);

    /**
     * A record was received.
     *
     * @param number        Response number.
     * @param name          Catalog name.
     * @param description   Description.
     * @param pNumber       Record number.
     * @param option1       Record option.
     * @param optional      Size of record data.
     * @param reserved      Record data.
     */
    public abstract void onRecord(
                int number,
                String name,
                String description,
                String pNumber,
                long option1,
                int optional,
                byte[] reserved);
}
