package dms.client.appsupport.authentication;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlBuilder {

    private static final String HTTP_PROTOCOL  = "http://";
    private static final String HTTPS_PROTOCOL = "https://";
    private static final String HTTP_PORT      = ":8080";
    private static final String HTTPS_PORT     = ":443";

    private Pattern serverMatch;
    private Pattern portMatch;
    private Pattern httpMatch;
    private Pattern httpsMatch;
    private Pattern fullMatch;

    public UrlBuilder() {

        final String SERVER_MATCH = "[0-9,A-Z,a-z,\\-,_,\\.]+";

        this.fullMatch   = Pattern.compile("^http(s)?://" + SERVER_MATCH + ":\\d+$");
        this.httpMatch   = Pattern.compile("^http://.*$");
        this.httpsMatch  = Pattern.compile("^https://.*$");
        this.portMatch   = Pattern.compile("^.*:\\d+$");
        this.serverMatch = Pattern.compile("^(http(s)?://)?" + SERVER_MATCH + "(:\\d+)?$");
    }

    public String rewriteUrl(String url) {
        url = url.trim();
        Matcher m = this.fullMatch.matcher(url);
        if (m.matches()) {
            return url;
        }

        m = httpMatch.matcher(url);
        boolean hasHttp = m.matches();

        m = httpsMatch.matcher(url);
        boolean hasHttps = m.matches();

        m = portMatch.matcher(url);
        boolean hasPort = m.matches();

        m = serverMatch.matcher(url);
        boolean serverValid = m.matches();
        String result = url;
        // An unacceptable host part returns the trimmed input unchanged, which makeValid then
        // rejects.
        if (serverValid) {

            if (!hasHttp && !hasHttps) {
                if (hasPort && result.contains(HTTPS_PORT)) {
                    result = HTTPS_PROTOCOL + result;
                } else {
                    result = HTTP_PROTOCOL + result;
                }
            }

            if (!hasPort) {
                if (!hasHttps) {
                    result += HTTP_PORT;
                } else {
                    result += HTTPS_PORT;
                }
            }
        }

        return result;
    }

    public boolean checkUrl(String url) {
        if (url == null) {
            return false;
        }

        // There is no trimming here, unlike rewriteUrl, so surrounding spaces make the check fail.
        Matcher m = this.fullMatch.matcher(url);
        return m.matches();
    }

    public String makeValid(String url) throws MalformedURLException {
        // Checked first because rewriteUrl would throw NullPointerException on trim.
        if (url == null)
            throw new MalformedURLException("The URL was null.");

        String newUrl = rewriteUrl(url);
        if (checkUrl(newUrl)) {
            return newUrl;
        }

        throw new MalformedURLException(url + " is not valid.");
    }
}
