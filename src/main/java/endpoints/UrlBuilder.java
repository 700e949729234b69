package endpoints;

import app.mce.BaseUrlStore;

/**
 * Builds the SDK's server URLs from the configured base URL.
 */
public class UrlBuilder {

    public static String getBaseUrl() {
        return BaseUrlStore.getConfig().getServerUrl();
    }

    /**
     * Joins the base and the segments with "/"; empty segments are left out and a segment that
     * starts with "?" is appended as a query.
     */
    public String buildUrl(String baseUrl, String... segments) {
        StringBuilder url = new StringBuilder(baseUrl);
        for (String segment : segments) {
            if (segment == null || segment.isEmpty()) {
                continue;
            }
            if (!segment.startsWith("?") && url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(segment);
        }
        return url.toString();
    }
}
