/*
 * Stand-in for URLEncodedUtils, the part of the xUtils 2 URI package that the first commit lacks
 * (no registry serves xUtils 2). Query parsing and formatting hand on to httpclient's
 * URLEncodedUtils; the user-info, path and fragment encoders percent-encode, in the given charset,
 * every byte outside RFC 3986's characters for that part.
 */
package com.lidroid.xutils.http.client.uri;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;

import java.nio.charset.Charset;
import java.util.List;

public class URLEncodedUtils {
    private static final String UNRESERVED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final String USERINFO_SAFE = UNRESERVED + "!$&'()*+,;=:";
    private static final String PATH_SAFE = USERINFO_SAFE + "@/";
    private static final String FRAGMENT_SAFE = PATH_SAFE + "?";

    public static List<NameValuePair> parse(final String query) {
        return org.apache.http.client.utils.URLEncodedUtils.parse(query, Consts.UTF_8);
    }

    public static String format(final List<NameValuePair> parameters, final Charset charset) {
        return org.apache.http.client.utils.URLEncodedUtils.format(parameters, charset);
    }

    public static String encUserInfo(final String content, final Charset charset) {
        return encode(content, charset, USERINFO_SAFE);
    }

    public static String encPath(final String content, final Charset charset) {
        return encode(content, charset, PATH_SAFE);
    }

    public static String encFragment(final String content, final Charset charset) {
        return encode(content, charset, FRAGMENT_SAFE);
    }

    private static String encode(final String content, final Charset charset, final String safe) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : content.getBytes(charset)) {
            final char c = (char) (b & 0xff);
            if (safe.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
