/*
 * Part of the stand-in for the app's backend server: reads the parameters of a call from its query
 * string and its body, which the app sends URL-encoded (Retrofit in UTF-8, Apache's form entity in
 * ISO-8859-1 without a charset) or as multipart/form-data text parts (the request post).
 */
package server;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Params {

    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^\";]+)\"?");
    private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");

    private Params() {
    }

    /**
     * The query parameters, then those of the body (a body value replaces a query value of the
     * same name).
     */
    static Map<String, String> read(String rawQuery, String contentType, byte[] body) {
        Map<String, String> params = new LinkedHashMap<>();
        urlEncoded(rawQuery, StandardCharsets.UTF_8, params);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            Matcher m = CHARSET.matcher(contentType);
            Charset charset = m.find() ? Charset.forName(m.group(1).trim()) : StandardCharsets.ISO_8859_1;
            urlEncoded(new String(body, StandardCharsets.ISO_8859_1), charset, params);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(contentType);
            if (m.find()) {
                multipart(body, m.group(1).trim(), params);
            }
        }
        return params;
    }

    private static void urlEncoded(String text, Charset charset, Map<String, String> out) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
    }

    /** Text parts only; each value is read as UTF-8. */
    private static void multipart(byte[] body, String boundary, Map<String, String> out) {
        // ISO-8859-1 maps every byte to one char and back, so the parts can be cut as text.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            Matcher name = PART_NAME.matcher(headerValue(part.substring(0, headEnd), "content-disposition"));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            out.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String headerValue(String head, String header) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(header)) {
                return line.substring(colon + 1);
            }
        }
        return "";
    }
}
