package LanneTro;

class AuthHeaderBuilder extends IndexedEntry {
    public String buildAuthHeader(final String user, final String host, String token) {
        if (!token.startsWith("Bearer ")) {
            token = "Bearer " + token;
        }
        String s = "user=" + user + '\u0001' + "auth=" + token + '\u0001' + '\u0001';
        if (this.index != -1) {
            s = StringUtil5.fromBytes(StringUtil5.encodeBase64(StringUtil5.toBytes(s), false));
        }
        return s;
    }
}
