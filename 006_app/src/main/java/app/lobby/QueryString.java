package app.lobby;

/**
 * Query string parser.
 * Parses ampersand-delimited key=value parameter strings.
 */
public final class QueryString {
    /** The raw query string data */
    private String query = "";

    /**
     * Default constructor creates an empty QueryString.
     */
    public QueryString() {
    }

    /**
     * Constructs a QueryString from the given raw string.
     * @param data raw query string
     */
    public QueryString(String data) {
        query = data;
    }

    /**
     * Returns the raw query string.
     * @return raw query string
     */
    public final String toString() {
        return query;
    }

    /**
     * Returns the numeric status code from the beginning of the query string.
     * The status is terminated by '&' or the end of the string.
     * @return status code, or -1 on parse error
     */
    public final int getStatus() {
        int status = 0;
        int ampPos = query.indexOf("&");
        try {
            if (ampPos == -1) {
                status = Integer.parseInt(query);
            } else {
                status = Integer.parseInt(query.substring(0, ampPos));
            }
            return status;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns an integer parameter value by name.
     * @param paramName parameter name (without '&' prefix)
     * @return parsed integer value
     */
    public final int getIntParam(String paramName) {
        return LobbyScreen.parseInt(getParam(paramName));
    }

    /**
     * Returns a string parameter value by name.
     * @param paramName parameter name (without '&' prefix)
     * @return parameter value, or empty string if not found
     */
    public final String getParam(String paramName) {
        try {
            int startPos;
            if ((startPos = query.indexOf("&" + paramName + "=")) == -1) {
                return "";
            }
            int valueStart = query.indexOf("=", startPos) + 1;
            int valueEnd = query.indexOf("&", startPos + 1);
            if (valueEnd == -1) {
                valueEnd = query.length();
            }
            String result = new String(query.substring(valueStart, valueEnd));
            return result;
        } catch (Exception e) {
            return "";
        }
    }
}
