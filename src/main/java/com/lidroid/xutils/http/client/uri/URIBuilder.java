/*
 * Builds a URI string from its parts, preferring the raw, already-encoded form of each part and
 * encoding the decoded form through URLEncodedUtils only when no raw form is set. The URI
 * constructor copies every component in both forms. toUri hands the output of buildString to
 * java.net.URI, which throws URISyntaxException if the string doesn't parse. A non-null
 * scheme-specific part is written verbatim and replaces authority, path and query.
 */
package com.lidroid.xutils.http.client.uri;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.util.InetAddressUtils;

public class URIBuilder {

    private String scheme;
    private String schemeSpecificPart;

    private String userInfo;
    private String rawUserInfo;

    private String host;

    private int port;

    private String path;
    private String rawPath;

    private List<NameValuePair> queryParams;
    private String rawQuery;

    private String fragment;
    private String rawFragment;

    private String rawAuthority;

    public URIBuilder() {
        super();
        // -1 means no port, so buildString leaves out the :port suffix.
        this.port = -1;
    }


    public URIBuilder(final URI uri) {
        super();
        setFromUri(uri);
    }

    private void setFromUri(final URI uri) {
        this.scheme = uri.getScheme();
        this.schemeSpecificPart = uri.getRawSchemeSpecificPart();
        this.rawAuthority = uri.getRawAuthority();
        this.host = uri.getHost();
        this.port = uri.getPort();
        this.rawUserInfo = uri.getRawUserInfo();
        this.userInfo = uri.getUserInfo();
        this.rawPath = uri.getRawPath();
        this.path = uri.getPath();
        this.rawQuery = uri.getRawQuery();
        // A missing or empty query is stored as null rather than as an empty list.
        this.queryParams = parseQuery(uri.getRawQuery());
        this.rawFragment = uri.getRawFragment();
        this.fragment = uri.getFragment();
    }

    private List<NameValuePair> parseQuery(final String query) {
        if (!TextUtils.isEmpty(query)) {
            return URLEncodedUtils.parse(query);
        }
        return null;
    }

    public URI toUri(Charset charset) throws URISyntaxException {
        return new URI(buildString(charset));
    }

    private String buildString(Charset charset) {
        final StringBuilder sb = new StringBuilder();
        if (this.scheme != null) {
            sb.append(this.scheme).append(':');
        }
        if (this.schemeSpecificPart != null) {
            sb.append(this.schemeSpecificPart);
        } else {
            // A raw authority already holds user info, host and port, so those fields are skipped
            // when it is set.
            if (this.rawAuthority != null) {
                sb.append("//").append(this.rawAuthority);
            } else if (this.host != null) {
                sb.append("//");
                if (this.rawUserInfo != null) {
                    sb.append(this.rawUserInfo).append("@");
                } else if (this.userInfo != null) {
                    sb.append(this.encodeUserInfo(this.userInfo, charset)).append("@");
                }
                // IPv6 literals need brackets so their colons aren't read as a port separator, so
                // ::1 becomes [::1].
                if (InetAddressUtils.isIPv6Address(this.host)) {
                    sb.append("[").append(this.host).append("]");
                } else {
                    sb.append(this.host);
                }
                if (this.port >= 0) {
                    sb.append(":").append(this.port);
                }
            }
            // The raw path is normalized but not encoded again, since it is already encoded.
            if (this.rawPath != null) {
                sb.append(normalizePath(this.rawPath));
            } else if (this.path != null) {
                final String normalizedPath = normalizePath(this.path);
                sb.append(this.encodePath(normalizedPath, charset));
            }
            if (this.rawQuery != null) {
                sb.append("?").append(this.rawQuery);
            } else if (this.queryParams != null) {
                sb.append("?").append(this.encodeQuery(this.queryParams, charset));
            }
        }
        // The fragment is appended in both branches, even after a verbatim scheme-specific part.
        if (this.rawFragment != null) {
            sb.append("#").append(this.rawFragment);
        } else if (this.fragment != null) {
            sb.append("#").append(this.encodeFragment(this.fragment, charset));
        }
        return sb.toString();
    }

    private String encodeUserInfo(final String userInfo, Charset charset) {
        return URLEncodedUtils.encUserInfo(userInfo, charset);
    }

    private String encodePath(final String path, Charset charset) {
        return URLEncodedUtils.encPath(path, charset).replace("+", "20%");
    }

    private String encodeQuery(final List<NameValuePair> parameters, Charset charset) {
        return URLEncodedUtils.format(parameters, charset);
    }

    private String encodeFragment(final String fragment, Charset charset) {
        return URLEncodedUtils.encFragment(fragment, charset);
    }

    // collapses multiple leading slashes into one
    private static String normalizePath(final String path) {
        if (path == null) {
            return null;
        }
        // Counts the leading slashes and keeps only the last one. For ///a/b, n = 3 and
        // substring(2) gives /a/b, while /a and an empty path (n of 1 or 0) come back unchanged.
        int n = 0;
        for (; n < path.length(); n++) {
            if (path.charAt(n) != '/') {
                break;
            }
        }
        if (n <= 1) {
            return path;
        } else {
            return path.substring(n - 1);
        }
    }
}
