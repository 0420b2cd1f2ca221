// Stand-in for the platform's URL service: the site's base URL from the setting lc.url.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("lc.url", "http://localhost:8080").replaceAll("/+$", "");
    }
}
