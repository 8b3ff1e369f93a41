/*
 * Classifies strings as URLs, e-mail addresses or links back to the configured server, and
 * provides small string helpers. The server-link checks build their regexes on each call from the
 * server URL in AppContext's config, so they follow whatever host is configured at that moment.
 * isExternalLink combines every check to accept general URLs that aren't e-mails or server links.
 */
package app.util;

import android.text.TextUtils;

import core.AppContext;

import java.util.regex.Pattern;

public class UrlUtils {
    /**
     * Accepts an optional http or https scheme, then either a dotted quad of one to three digits
     * per part or a domain ending in a two to six letter label. An optional port of up to five
     * digits and an optional path may follow. Any other scheme before :// makes the match fail.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^((https|http)?://)?(([0-9]{1,3}\\.){3}[0-9]{1,3}" + //ip形式的URL
            "|" //允许IP和DOMAIN（域名）
            + "([0-9a-z_!~*'()-]+\\.)*" //域名- www.
            + "([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\." // 二级域名
            + "[a-z]{2,6})" //first level domain- .com or .museum
            + "(:[0-9]{1,5})?" //端口号最大为65535,5位数
            + "((/?)|" //a slash isn't required if there is no file name
            + "(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$", Pattern.CASE_INSENSITIVE);//use case-insensitive
    /**
     * Needs a local part of letters, digits, underscore, hyphen or apostrophe in dot-separated
     * runs. The domain's last label must have at least two letters, so a plus sign or a
     * single-label domain doesn't match.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[_a-zA-Z0-9\\-']+(\\.[_a-zA-Z0-9\\-']+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * Strips everything up to and including "://" from the configured server URL. Callers quote
     * the result (see hostPattern) before putting it into regexes.
     */
    private static String getHostWithoutScheme() {
        String url = AppContext.getConfig().getServerUrl();
        int idx = url.indexOf("://");
        if(idx >= 0) {
            url = url.substring(idx+3);
        }
        return url;
    }

    /** The server host quoted for a regex, without a trailing slash. */
    private static String hostPattern() {
        String host = getHostWithoutScheme();
        return Pattern.quote(host.endsWith("/") ? host.substring(0, host.length() - 1) : host);
    }

    /**
     * split drops trailing empty strings, so "name@" yields one part and returns "". An input with
     * two @ signs yields three parts and also returns "".
     */
    public static String getEmailLocalPart(String email) {
        if (!TextUtils.isEmpty(email)) {
            String[] parts = email.split("@");
            if (parts != null && parts.length == 2) {
                return parts[0];
            }
        }
        return "";
    }

    /**
     * With no slash, lastSlashIndex gives -1 and the whole string comes back; "dir/sub/a.txt"
     * gives index 7 and returns "a.txt".
     */
    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        return filePath.substring(lastSlashIndex(filePath) + 1);
    }

    private static boolean isViewUrl(String url) {
        // One alphanumeric path segment may come before /#view, /#/view or /v, and the id after it
        // must be exactly 50 to 60 alphanumerics.
        Pattern pattern3 = Pattern.compile("^((https|http)://)?" + hostPattern() + "(/[a-zA-Z0-9]*)?(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$");
        return pattern3.matcher(url).matches();
    }

    public static boolean isUrl(String url) {
        // Pattern.matcher throws NullPointerException on null, so callers must pass a string.
        return URL_PATTERN.matcher(url).matches();
    }

    private static boolean isServerRoomUrl(String url) {
        final String serverUrl = hostPattern();
        // Three shapes are accepted: the host followed by 9 to 15 digits, a meet link with a 23 to
        // 40 character alphanumeric id, or a room link with anything after /room.
        Pattern pattern2 = Pattern.compile("^((https|http)://)?" + serverUrl + "/\\d{9,15}$");
        Pattern pattern3 = Pattern.compile("^((https|http)://)?" + serverUrl + "(/[a-zA-Z0-9]*)?(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$");
        Pattern pattern4 = Pattern.compile("^((https|http)://)?" + serverUrl + "(/[a-zA-Z0-9]*)?(/#room|/#/room|/room)/.*");
        return pattern2.matcher(url).matches() || pattern3.matcher(url).matches() || pattern4.matcher(url).matches();
    }

    public static boolean isEmail(String email) {
        if (isBlank(email)) return false;
        return EMAIL_PATTERN.matcher(email).matches();
    }

    public static boolean isExternalLink(String url) {
        // An input that matches a server view or room link is excluded even though it passes
        // URL_PATTERN.
        return URL_PATTERN.matcher(url).matches() && !isEmail(url) && !isViewUrl(url) && !isServerRoomUrl(url);
    }

    public static String emptyIfBlank(String cs) {
        return isBlank(cs) ? "" : cs;
    }

    public static boolean equalsNullSafe(CharSequence str1, CharSequence str2) {
        if (str1 == null) {
            return str2 == null;
        }
        // String.equals needs both sides to be Strings, so a String and a StringBuilder with the
        // same characters compare unequal.
        return str1.equals(str2);
    }

    // if not found, return -1
    public static int lastSlashIndex(String url) {
        if (url == null)
            return -1;
        return url.lastIndexOf("/");
    }

    public static boolean isBlank(final String cs) {
        // trim removes every character up to U+0020, so a string of only tabs or newlines counts
        // as blank.
        return cs == null || cs.trim().length() == 0;
    }

    public static boolean isValidEmail(String email) {
        return isEmail(email);
    }
}
