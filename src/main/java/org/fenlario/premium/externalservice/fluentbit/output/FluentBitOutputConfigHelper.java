/*
 * Converts a loose output configuration map into the ordered key/value entry fluent-bit expects
 * for each OutPutType, and folds credential aliases into single keys. normalizeConfiguration runs
 * in the factories before parsing and again inside makeOutputConfig; repeating it changes nothing,
 * because it only fills missing keys. Values count as present only when isMeaningful accepts them,
 * so null, empty and "null" entries are dropped rather than emitted.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FluentBitOutputConfigHelper {

    /**
     * Returns a LinkedHashMap so keys keep insertion order: name, then match, then the per-type
     * keys. Example: Elasticsearch with accountUuid "abc" and {host:"es-host", port:9200,
     * index:"logs", username:"u", password:"p", tls:"ON"} gives name=es, match=account_abc,
     * host=es-host, port=9200, index=logs, suppress_type_name=on, http_user=u, http_passwd=p,
     * tls=ON.
     */
    public static Map<String, Object> makeOutputConfig(OutPutType type, Map<String, Object> configuration, String accountUuid) {
        // Normalizing here lets callers pass a raw parsed map, as the Forward, Kafka and Syslog
        // factories do.
        configuration = normalizeConfiguration(configuration);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        switch (type) {
            case Forward:
                map.put("name", "forward");
                appendMatch(map, accountUuid);
                appendIfPresent(map, "host", configuration.get("host"));
                appendIfPresent(map, "port", configuration.get("port"));
                break;
            case Syslog:
                map.put("name", "syslog");
                appendMatch(map, accountUuid);
                appendIfPresent(map, "host", configuration.get("host"));
                appendIfPresent(map, "port", configuration.get("port"));
                appendIfPresent(map, "mode", configuration.get("mode"));
                // Format, maximum message size and message key are fixed here; the configuration
                // cannot set them.
                map.put("syslog_format", "rfc5424");
                map.put("syslog_maxsize", "2048");
                map.put("syslog_message_key", "platformOperationLog");
                break;
            case Elasticsearch:
                map.put("name", "es");
                appendMatch(map, accountUuid);
                appendIfPresent(map, "host", configuration.get("host"));
                appendIfPresent(map, "port", configuration.get("port"));
                appendIfPresent(map, "index", configuration.get("index"));
                map.put("suppress_type_name", "on");
                // Prefers the fluent-bit key http_user, then falls back to httpUser, which
                // normalization fills from username.
                appendIfPresent(map, "http_user", firstNonNull(configuration.get("http_user"), configuration.get("httpUser")));
                appendIfPresent(map, "http_passwd", firstNonNull(configuration.get("http_passwd"), configuration.get("httpPassword")));
                Object esTls = configuration.get("tls");
                // Only a value equal to "on", ignoring case, is emitted; "off" or any other value
                // leaves tls out.
                if (esTls != null && "on".equalsIgnoreCase(esTls.toString())) {
                    map.put("tls", esTls);
                }
                break;
            case Kafka:
                map.put("name", "kafka");
                appendMatch(map, accountUuid);
                appendIfPresent(map, "host", configuration.get("host"));
                appendIfPresent(map, "port", configuration.get("port"));
                appendIfPresent(map, "topics", configuration.get("topics"));
                break;
            case Loki:
                map.put("name", "loki");
                appendMatch(map, accountUuid);
                appendIfPresent(map, "host", configuration.get("host"));
                appendIfPresent(map, "port", configuration.get("port"));
                appendIfPresent(map, "labels", configuration.get("labels"));
                map.put("line_format", "json");
                appendIfPresent(map, "http_user", firstNonNull(configuration.get("http_user"), configuration.get("httpUser")));
                appendIfPresent(map, "http_passwd", firstNonNull(configuration.get("http_passwd"), configuration.get("httpPassword")));
                Object lokiTls = configuration.get("tls");
                // Unlike Elasticsearch, any value with a non-empty string form is passed through,
                // including "off".
                if (lokiTls != null && StringUtils.isNotEmpty(lokiTls.toString())) {
                    map.put("tls", lokiTls);
                }
                break;
            default:
                // Copies every normalized entry unchanged.
                map.putAll(configuration);
                break;
        }
        return map;
    }

    /**
     * Returns a new map and leaves the input untouched; null gives an empty map. Example:
     * {username:"u", httpUser:""} becomes {username:"u", httpUser:"u"}, because the empty httpUser
     * is not meaningful and username is the first meaningful alias.
     */
    public static Map<String, Object> normalizeConfiguration(Map<String, Object> configuration) {
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>();
        if (configuration == null) {
            return normalized;
        }
        normalized.putAll(configuration);
        copyIfMissing(normalized, "httpUser", "http_user", "username");
        copyIfMissing(normalized, "httpPassword", "http_passwd", "password");
        return normalized;
    }

    /**
     * An empty accountUuid or the fixed uuid literal below gives the wildcard account_*, which
     * matches every account tag. Any other value matches only its own tag; for example, "abc"
     * gives account_abc.
     */
    private static void appendMatch(Map<String, Object> map, String accountUuid) {
        if (StringUtils.isEmpty(accountUuid) || "36c27e8ff05c4780bf6d2fa65700f22e".equals(accountUuid)) {
            map.put("match", "account_*");
        } else {
            map.put("match", "account_" + accountUuid);
        }
    }

    private static void appendIfPresent(Map<String, Object> map, String key, Object value) {
        if (isMeaningful(value)) {
            map.put(key, value);
        }
    }

    /**
     * Returns the first value if it is meaningful, else the second. The second is returned even
     * when it is not meaningful, and appendIfPresent then drops it.
     */
    private static Object firstNonNull(Object first, Object second) {
        return isMeaningful(first) ? first : second;
    }

    /**
     * Leaves a meaningful target alone; otherwise copies the first meaningful alias in the given
     * order. Alias keys stay in the map.
     */
    private static void copyIfMissing(Map<String, Object> map, String target, String... aliases) {
        if (isMeaningful(map.get(target))) {
            return;
        }
        for (String alias : aliases) {
            Object value = map.get(alias);
            if (isMeaningful(value)) {
                map.put(target, value);
                return;
            }
        }
    }

    /**
     * Rejects null, the empty string and the text "null" in any case. Whitespace-only strings and
     * numbers such as 9200 pass.
     */
    private static boolean isMeaningful(Object value) {
        return value != null && StringUtils.isNotEmpty(value.toString()) && !"null".equalsIgnoreCase(value.toString());
    }
}
