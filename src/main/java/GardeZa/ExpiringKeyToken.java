/*
 * Pairs a digest and a payload with their creation time and an optional owner name, and answers
 * freshness, ownership, ordering and digest-equality checks. A token is fresh only while its
 * digest is non-empty and less than EXPIRY_MILLIS has passed since construction.
 */
package GardeZa;

public class ExpiringKeyToken {

    private byte[] digest;
    private byte[] payload;
    private long createdMillis;
    private String ownerName;

    /**
     * 36,000,000 milliseconds.
     */
    public final static long EXPIRY_MILLIS= 10 * 60 * 60 * 1000; // 10 hrs

    public ExpiringKeyToken(byte[] digest, byte[] payload){
        this.digest = digest;
        this.payload = payload;
        createdMillis = System.currentTimeMillis();
    }

    public byte[]
    getDigest() {
        return digest;
    }

    public byte[] getPayload(){
        return payload;
    }

    public void setOwnerName(String name){
        ownerName = name;
    }

    public boolean isOwner(String username){
        if(username != null)
            return username.equals(ownerName);
        return false;
    }

    public String toEncodedDigest(){
        return ExpiringKeyToken.encodeBytes(digest);
    }

    public boolean isFresh(){
        if (digest == null || digest.length == 0)
            return false;
        else
            return (System.currentTimeMillis() < createdMillis + EXPIRY_MILLIS);
    }

    public boolean isNewerThan(ExpiringKeyToken other){
        // A null other gives true; otherwise the result is true only when this token was created
        // strictly earlier than other.
        if(other == null)
            return true;
        else
            return this.createdMillis < other.createdMillis;
    }

    public static String encodeBytes(byte[] payload){
        return ByteUtil.encodeString(ByteUtil.base64Encode(payload, true));
    }

    public boolean matchesDigest(byte[] other){
        // Comparing lengths first keeps the loop inside both arrays; other must not be null.
        if(other.length != digest.length) return false;
        for(int i = 0; i< other.length; i++){
            if(other[i] != this.digest[i]) return false;
        }
        return true;
    }
}
