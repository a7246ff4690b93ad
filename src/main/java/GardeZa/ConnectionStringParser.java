package GardeZa;

import java.sql.SQLException;

public class ConnectionStringParser {

    // Turns the address part of a url (host:port/db?args) into a property list using
    // the configured JDBC url pattern. A url that already starts with a property list
    // (an = sign before any :, / or ?) is returned without parsing.
    public static String parseUrl(String url) throws SQLException {

        // Leading and trailing blanks are dropped first, so the // check and every index below
        // work on the trimmed text.
        String cleanUrl = url.trim();
        String props_str = null;
        // A leading // is dropped so "//host:1/db" and "host:1/db" parse the same way.
        if (cleanUrl.startsWith("//"))
            cleanUrl = cleanUrl.substring(2);

        String body = cleanUrl;
        StringBuffer buf = null;
        boolean parse = true;
        int index = body.indexOf("=");
        int colon = body.indexOf(":");
        int slash = body.indexOf("/");
        int question = body.indexOf("?");

        // With no = at all, parse stays true and the whole body is treated as an address.
        if (index > -1) {
            // A symbol (:, / or ?) before the first = indicates the db address
            // in front of the properties part of the url
            parse = (colon < index && colon > -1) || (slash < index && slash > -1) || (question < index && question > -1);
        }
        if (parse) {
            // Everything after the first ; is kept verbatim and appended after the built
            // properties.
            index = body.indexOf(";");
            if (index > -1) {
                props_str = body.substring(index + 1, body.length());
                buf = buildProperties(body.substring(0, index));
            }
            else {
                props_str = "";
                buf = buildProperties(body);
            }
        }
        else {
            props_str = body;
        }
        // buf is null only when parsing was skipped; an empty pattern yields an empty buffer, not
        // null.
        return (buf != null) ? buf.toString() + props_str : props_str;
    }

    /**
     * Splits "ip:port/db" into {ip, port, db}; missing parts stay "". The / split runs first so a
     * : inside the db part is not taken as the port.
     */
    private static String[] splitAddress(String url) {
        String[] returnVals = {"","",""};
        String ip="";
        String port="";
        String db="";

        int separator = url.indexOf("/");
        if (separator > -1) {
            db = url.substring(separator+1).trim();
            url = url.substring(0, separator);
        }
        separator = url.indexOf(":");
        if (separator > -1) {
            port = url.substring(separator+1).trim();
            ip = url.substring(0, separator).trim();
        }
        // Without a :, the whole remaining text is the ip.
        if (StringUtil.isEmpty(ip)) {
            ip = url.trim();
        }
        returnVals[0] = ip;
        returnVals[1] = port;
        returnVals[2] = db;

        return returnVals;
    }

    private static StringBuffer buildProperties(String url) {
        StringBuffer buf = new StringBuffer();

        String query_str = null;
        // Extract the query string...
        int queryIndex = url.indexOf("?");
        if (queryIndex > -1) {
            query_str = url.substring(queryIndex+1);
            url = url.substring(0, queryIndex);
        }

        // The pattern is lower-cased so its {name} placeholders match the lower-cased query names
        // below.
        String pat = GlobalDefaults.instance.getString(ConnectionProperty.JdbcDbUrlPattern).toLowerCase();
        // With no pattern configured no address or query properties are produced, and the query
        // string is dropped too.
        if (StringUtil.isEmpty(pat)) {
            return buf;
        }

        String[] patvals = splitAddress(pat);
        String[] urlvals = splitAddress(url);

        // Precedence in each property value is the following...
        // Datasource arguments first
        // URL arguments
        for (int i=0;i<patvals.length;i++) {
            // A part is emitted only when both the pattern and the url supply it. Example: pattern
            // "{server}:{port}/{database}" with url "h:5/d" gives "server=h;port=5;database=d;".
            if ((!StringUtil.isEmpty(patvals[i])) && (!StringUtil.isEmpty(urlvals[i]))) {
                String s = patvals[i];
                // Only {name} pattern parts become property names; literal parts are skipped.
                if (s.startsWith("{") && s.endsWith("}")) {
                    buf.append(s.substring(1, s.length()-1) + "=" + urlvals[i] + ";");
                }
            }
        }

        if (!StringUtil.isEmpty(query_str)) {
            String[] urlparts = StringUtil.split(query_str, false, '&', true, true);
            for (String s : urlparts) {
                String[] nvs = StringUtil.split(s, false, '=', true, true);
                // Query arguments that name a pattern placeholder the address fills are skipped,
                // so the address value takes precedence over a duplicate in the query.
                String datum = "{" + nvs[0].toLowerCase() + "}";
                boolean found = false;
                for (int i=0;i<patvals.length;i++) {
                    if (StringUtil.sameText(patvals[i], datum) && !StringUtil.isEmpty(urlvals[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // An argument without an = or without a value gets an empty value.
                    buf.append(nvs[0].toLowerCase() + "=" + (nvs.length > 1 ? nvs[1] : "") + ";");
                }
            }
        }

        return buf;
    }

}
