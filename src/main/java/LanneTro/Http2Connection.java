package LanneTro;

import java.util.Vector;

/**
 * The HTTP/2 side of an HttpClient: the settings of the connection and the header tables its
 * HEADERS frames are encoded and decoded with. An HTTP/2 response carries only the status code
 * (":status"), so the reason phrase of the status line is taken from the standard phrases here.
 */
class Http2Connection
{
    /**
     * The SETTINGS values of the connection.
     */
    static class Settings
    {
        private int maxFrameSize = 16384;

        public int getMaxFrameSize()
        {
            return this.maxFrameSize;
        }

        public void setMaxFrameSize(int value)
        {
            this.maxFrameSize = value;
        }
    }

    private HttpClient client;

    private Settings settings = new Settings();

    /**
     * The header fields the next HEADERS frame encodes.
     */
    Vector headers = new Vector();

    /**
     * The table HEADERS frames are compressed and read with.
     */
    HeaderTable2 headerTable = new HeaderTable2();

    /**
     * The table the header blocks of padded frames are read with.
     */
    HeaderTable2 headerContext = new HeaderTable2();

    Http2Connection(HttpClient client)
    {
        this.client = client;
    }

    public Settings getSettings()
    {
        return this.settings;
    }

    /**
     * Back to a new connection: default settings, empty header tables.
     */
    public void reset()
    {
        this.settings = new Settings();
        this.headers = new Vector();
        this.headerTable.reset();
        this.headerContext.reset();
    }

    /** The standard reason phrase of an HTTP status code, as "Not Found" for 404; "" for others. */
    public static String getReasonPhrase(int statusCode)
    {
        switch (statusCode)
        {
            case 100: return "Continue";
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 305: return "Use Proxy";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Content Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 421: return "Misdirected Request";
            case 422: return "Unprocessable Content";
            case 426: return "Upgrade Required";
            case 428: return "Precondition Required";
            case 429: return "Too Many Requests";
            case 431: return "Request Header Fields Too Large";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            default: return "";
        }
    }
}
