/*
 * Turns configured paths into absolute URLs: full http or https URLs pass through, relative paths
 * get the host saved under "Host" (BASE_URL when none or empty) prepended, and empty input yields
 * null.
 */
package com.tordarex.muyi.util;

public class URLPath {

    private static final String BASE_URL = "https://www.app.example";

    public static final String PRIVACY_URL = BASE_URL + "/app/#/home/userAgree";

    public final static String URLPathAppInfo = "/ComPublic/app/info";


    public static String getURLPath(String urlPath) {
        if (StringUtils.isNotEmpty(urlPath)) {
            if (!urlPath.startsWith("http://") && !urlPath.startsWith("https://")) {
                String host = SharedPreferencesUtils.getString("Host", BASE_URL);
                if (StringUtils.isEmpty(host)) {
                    host = BASE_URL;
                }
                // Example: "/ComPublic/app/info" with no saved host becomes BASE_URL followed by
                // that path.
                urlPath = host + urlPath;
            }
        } else {
            urlPath = null;
        }
        return urlPath;
    }

}
