/*
 * Builds and edits the files that run Fluent Bit: a systemd unit text, a main config with fixed
 * service, input and filter sections plus appended [OUTPUT] blocks, a secrets env file the unit
 * loads, and an external config pulled in by an @INCLUDE at the top of the main config.
 * generateFluentBitConfig rewrites the main file from scratch, so outputs added with
 * addSingleFluentBitConfig must come after it. removeOutputConfig rebuilds the expected key/value
 * view of an output, deletes the first matching [OUTPUT] block and then prunes secrets no longer
 * referenced. The external file is rendered from inventory maps whose JSON lists inputs, filters
 * and outputs. File errors are only logged as warnings, so callers get no failure signal.
 */
package org.fenlario.premium.externalservice.fluentbit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenlario.utils.Utils;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.logging.CLogger;
import org.fenlario.utils.path.PathUtil;

public class FluentBitServiceUnitConfig {
    public static final String serviceName = "fluent-bit";
    public static final String serviceUnitPath = String.format("/usr/lib/systemd/system/%s.service", serviceName);

    private static final String basePath = "/var/lib/zstack/fluent-bit/";
    public static final String configFilePath = basePath + "config/fluent-bit.conf";
    public static final String externalConfigFileName = "fluent-bit-external.conf";
    /**
     * Unlike the other paths this one is not final, and generateExternalConfig reads its current
     * value on each call; the main config includes the file by externalConfigFileName alone.
     */
    public static String externalConfigFilePath = String.format("%s/config/%s", basePath, externalConfigFileName);
    /**
     * Holds KEY=value lines; the unit loads them through EnvironmentFile and the main config
     * refers to them as ${KEY}.
     */
    public static final String secretsFilePath = basePath + "config/fluent-bit-secrets.env";
    public static final String binPath = basePath + "bin/fluent-bit";
    public static final String logFilePath = basePath + "fluent-bit-server.log";

    private static final CLogger logger = Utils.getLogger(FluentBitServiceUnitConfig.class);

    /**
     * Only returns the unit text and writes nothing. The leading '-' on EnvironmentFile makes
     * systemd ignore a missing secrets file. Restart=always is limited to 10 starts within 60
     * seconds.
     */
    public static String makeServiceUnitConfig() {
        StringBuilder config = new StringBuilder()
                .append("[Unit]\n")
                .append("Description=Fluent Bit\n")
                .append("Documentation=https://docs.fluentbit.io/manual/\n")
                .append("Requires=network.target\n")
                .append("After=network.target\n\n")

                .append("[Service]\n")
                .append("Type=simple\n")
                .append("User=zstack\n")
                .append(String.format("EnvironmentFile=-%s\n", secretsFilePath))
                .append(String.format("ExecStart=%s -c %s\n", binPath, configFilePath))
                .append("StartLimitInterval=60s\n")
                .append("StartLimitBurst=10\n")
                .append("Restart=always\n")
                .append("LimitNOFILE=262144\n\n")

                .append("[Install]\n")
                .append("WantedBy=multi-user.target\n");

        return config.toString();
    }

    /**
     * Installation is judged only by the binary existing; the config files are not checked.
     */
    public static boolean isInstalled() {
        return PathUtil.exists(binPath);
    }

    /**
     * Compares the whole trimmed line, so the section must be passed with its brackets, e.g.
     * "[OUTPUT]". A missing or unreadable file gives false, the same as a file without the
     * section, plus a warning.
     */
    public static boolean checkForSection(String filePath, String section) {
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().equals(section)) {
                    return true;
                }
            }
        } catch (IOException e) {
            logger.warn(String.format("failed to check section in %s: %s", filePath, e.getMessage()));
        }
        return false;
    }

    /**
     * FileWriter without append truncates the file, so every [OUTPUT] block appended earlier is
     * lost and must be added again.
     */
    public static void generateFluentBitConfig() {
        Map<String, Object> configMap = generateFluentBitConfigMap();
        writeFluentBitConfig(configMap, configFilePath);
    }

    /**
     * LinkedHashMap keeps sections and keys in insertion order, which is the order they are
     * written. The filter chain keeps records whose type matches operationLog, retags each one as
     * account_<accountUuid>, then runs a Lua function on every account_* tag. appendMatch builds
     * output matches in that same tag form.
     */
    private static Map<String, Object> generateFluentBitConfigMap() {
        Map<String, Object> fluentBitConfigMap = new LinkedHashMap<>();

        Map<String, Object> serviceConfigMap = new LinkedHashMap<>();
        serviceConfigMap.put("flush", 1);
        serviceConfigMap.put("daemon", "Off");
        serviceConfigMap.put("log_level", "info");
        serviceConfigMap.put("log_file", logFilePath);
        serviceConfigMap.put("parsers_file", "parsers.conf");
        serviceConfigMap.put("plugins_file", "plugins.conf");
        fluentBitConfigMap.put("[SERVICE]", serviceConfigMap);

        Map<String, Object> inputConfigMap = new LinkedHashMap<>();
        inputConfigMap.put("name", "tail");
        inputConfigMap.put("tag", "zstack.operator.log");
        // Resolved from the JVM's user.home when the config is generated, not when Fluent Bit
        // starts.
        inputConfigMap.put("path", String.format("%s/zstack-ui/logs/zstack-ui-server.log", System.getProperty("user.home")));
        inputConfigMap.put("parser", "json");
        fluentBitConfigMap.put("[INPUT]", inputConfigMap);

        List<Map<String, Object>> filterConfigList = new ArrayList<>();

        Map<String, Object> filterConfigMap1 = new LinkedHashMap<>();
        filterConfigMap1.put("name", "grep");
        filterConfigMap1.put("match", "zstack.operator.log");
        filterConfigMap1.put("regex", "type operationLog");
        filterConfigList.add(filterConfigMap1);

        Map<String, Object> filterConfigMap2 = new LinkedHashMap<>();
        filterConfigMap2.put("name", "rewrite_tag");
        filterConfigMap2.put("match", "zstack.operator.log");
        filterConfigMap2.put("rule", "$accountUuid .* account_$accountUuid false");
        filterConfigList.add(filterConfigMap2);

        Map<String, Object> filterConfigMap3 = new LinkedHashMap<>();
        filterConfigMap3.put("name", "lua");
        filterConfigMap3.put("match", "account_*");
        filterConfigMap3.put("script", "syslog.lua");
        filterConfigMap3.put("call", "convert_json_to_string");
        filterConfigList.add(filterConfigMap3);

        // A List rather than a Map, because each filter needs its own [FILTER] header and a map
        // key can hold only one.
        fluentBitConfigMap.put("[FILTER]", filterConfigList);

        return fluentBitConfigMap;
    }

    /**
     * Each key/value pair is written as "    key value" using the value's toString, so flush 1
     * becomes "    flush 1". A section value that is neither a List nor a Map is skipped without a
     * warning.
     */
    private static void writeFluentBitConfig(Map<String, Object> configMap, String filePath) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            // Written first so the external pipelines load together with the built-in sections.
            writer.write(String.format("@INCLUDE %s", externalConfigFileName));
            writer.newLine();
            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                String section = entry.getKey();
                Object sectionConfig = entry.getValue();

                if (sectionConfig instanceof List) {
                    List<Map<String, Object>> configList = (List<Map<String, Object>>) sectionConfig;
                    for (Map<String, Object> sectionEntry : configList) {
                        writer.write(section);
                        writer.newLine();
                        for (Map.Entry<String, Object> sectionEntryItem : sectionEntry.entrySet()) {
                            String key = sectionEntryItem.getKey();
                            Object value = sectionEntryItem.getValue();
                            writer.write("    " + key + " " + value);
                            writer.newLine();
                        }
                        writer.newLine();
                    }
                } else if (sectionConfig instanceof Map) {
                    Map<String, Object> configSectionMap = (Map<String, Object>) sectionConfig;
                    writer.write(section);
                    writer.newLine();
                    for (Map.Entry<String, Object> sectionEntryItem : configSectionMap.entrySet()) {
                        String key = sectionEntryItem.getKey();
                        Object value = sectionEntryItem.getValue();
                        writer.write("    " + key + " " + value);
                        writer.newLine();
                    }
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            logger.warn(String.format("failed to write fluent-bit config: %s", e.getMessage()));
        }
    }

    public static void addSingleFluentBitConfig(Map<String, Object> outputMap) {
        // keep the password out of the config file; it is referenced through an environment variable instead
        if (outputMap.containsKey("http_passwd")) {
            String envKey = makeSecretEnvKey(outputMap);
            // The password must be a String, because the cast fails otherwise. The secret is
            // appended before the block is written.
            writeSecret(envKey, (String) outputMap.get("http_passwd"));
            // Copies the map so the caller's map keeps its original value and only the written
            // block gets the ${KEY} placeholder.
            outputMap = new LinkedHashMap<>(outputMap);
            outputMap.put("http_passwd", "${" + envKey + "}");
        }
        appendFluentBitConfigFile(configFilePath, outputMap);
    }

    /**
     * Appends rather than overwrites. Line breaks in the value become spaces so each secret stays
     * one KEY=value line, which removeUnusedSecrets splits at the first '='.
     */
    private static void writeSecret(String key, String value) {
        try (PrintWriter pw = new PrintWriter(new FileWriter(secretsFilePath, true))) {
            pw.println(key + "=" + toSingleLine(value));
        } catch (IOException e) {
            logger.warn(String.format("failed to write fluent-bit secret: %s", e.getMessage()));
        }
    }

    private static String makeSecretEnvKey(Map<String, Object> outputMap) {
        String identity = String.format("%s_%s_%s_%s",
                outputMap.get("name"),
                outputMap.get("match"),
                outputMap.get("host"),
                outputMap.get("port"));
        return "FB_HTTP_PASSWD_" + identity.replaceAll("[^A-Za-z0-9]", "_").toUpperCase();
    }

    /**
     * Appends one block per call. Every key and value is made single-line so a value cannot start
     * a new line or section in the file.
     */
    private static void appendFluentBitConfigFile(String filePath, Map<String, Object> configMap) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath, true))) {
            writer.write("[OUTPUT]");
            writer.newLine();
            // Only the exact lowercase name "kafka" triggers the brokers rewrite here.
            // normalizeOutputConfig also accepts type "Kafka".
            boolean isKafka = "kafka".equals(configMap.get("name"));
            String host = configMap.get("host") == null ? null : String.valueOf(configMap.get("host"));
            String port = configMap.get("port") == null ? null : String.valueOf(configMap.get("port"));
            for (Map.Entry<String, Object> sectionEntryItem : configMap.entrySet()) {
                String key = toSingleLine(sectionEntryItem.getKey());
                String value = toSingleLine(String.valueOf(sectionEntryItem.getValue()));
                // For Kafka, host and port are never written as their own keys; they only feed the
                // brokers line below.
                if (isKafka && "host".equals(key) || (isKafka && "port".equals(key))) {
                    continue;
                }
                writer.write("    " + key + " " + value);
                writer.newLine();
            }
            // If either host or port is missing, a Kafka block gets no brokers line at all.
            if (isKafka && host != null && port != null) {
                writer.write("    brokers " + toSingleLine(host) + ":" + toSingleLine(port));
                writer.newLine();
            }
            // The trailing blank line separates this block from the next one.
            writer.newLine();
        } catch (IOException e) {
            logger.warn(String.format("failed to write fluent-bit config: %s", e.getMessage()));
        }
    }

    /**
     * The configuration JSON goes through the same normalization used for matching, so the given
     * type and account must be the ones used when the output was added. The file is rewritten even
     * if no block matched.
     */
    public static void removeOutputConfig(String type, String configuration, String accountUuid) {
        String configContent = readFile(configFilePath);
        Map<String, String> expected = normalizeOutputConfig(type, JSONObjectUtil.toObject(configuration, Map.class), accountUuid);
        String updatedContent = removeOutputBlock(configContent, expected);
        writeFile(configFilePath, updatedContent);
        // Runs against the updated content, so a secret used only by the removed block is dropped.
        removeUnusedSecrets(updatedContent);
    }

    /**
     * Keeps only secrets whose key is still referenced as ${KEY} in the remaining main config.
     * Lines with no '=' or a leading '=' are dropped, and for a repeated key only its last line,
     * the newest secret, survives.
     */
    private static void removeUnusedSecrets(String configContent) {
        Set<String> usedKeys = new HashSet<>();
        // Collects each name between ${ and }, e.g. "http_passwd ${FB_HTTP_PASSWD_X}" yields
        // FB_HTTP_PASSWD_X.
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher(configContent == null ? "" : configContent);
        while (matcher.find()) {
            usedKeys.add(matcher.group(1));
        }
        String secretsContent = readFile(secretsFilePath);
        // With no secrets there is nothing to prune, and the file is left untouched.
        if (secretsContent == null || secretsContent.isEmpty()) {
            return;
        }
        Map<String, String> retained = new LinkedHashMap<>();
        for (String line : secretsContent.split("\\r?\\n")) {
            int idx = line.indexOf('=');
            if (idx <= 0) {
                continue;
            }
            String key = line.substring(0, idx);
            if (usedKeys.contains(key)) {
                // put on an existing key replaces its value but keeps its first position, so the
                // order follows first occurrence.
                retained.put(key, line + "\n");
            }
        }
        // Rewrites the whole file, and it ends up empty when no key is still referenced.
        writeFile(secretsFilePath, String.join("", retained.values()));
    }

    static Map<String, String> normalizeOutputConfig(String type, Map<String, Object> config, String accountUuid) {
        Map<String, String> expected = new LinkedHashMap<>();
        if (config == null) {
            config = Collections.emptyMap();
        }
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            // Drops null values and the text "null" in any case, so such keys are not compared.
            if (entry.getValue() != null && !"null".equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                expected.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        appendOutputName(type, expected);
        appendMatch(expected, accountUuid);

        // Accepts either the type label or an explicit lowercase name.
        boolean isKafka = "Kafka".equals(type) || "kafka".equals(expected.get("name"));
        String host = expected.get("host");
        String port = expected.get("port");
        if (isKafka && host != null && port != null) {
            expected.remove("host");
            expected.remove("port");
            expected.put("brokers", host + ":" + port);
        }
        // tls is only required when it is "on"; any other value, or no value, is not compared.
        if ("Elasticsearch".equals(type) && !"on".equalsIgnoreCase(expected.get("tls"))) {
            expected.remove("tls");
        }
        // Both aliases are always removed. An explicit http_user wins, then httpUser, then
        // username.
        String httpUser = expected.remove("httpUser");
        String username = expected.remove("username");
        if (!expected.containsKey("http_user") && httpUser != null) {
            expected.put("http_user", httpUser);
        } else if (!expected.containsKey("http_user") && username != null) {
            expected.put("http_user", username);
        }
        // Passwords are never compared, since a written block holds a ${KEY} placeholder rather
        // than the plain value.
        expected.remove("http_passwd");
        expected.remove("httpPassword");
        expected.remove("password");
        return expected;
    }

    /**
     * Always overwrites any match from the configuration. A null or empty UUID, or the one fixed
     * UUID, maps to the wildcard account_*, and any other UUID maps to its own account_<uuid> tag.
     */
    private static void appendMatch(Map<String, String> expected, String accountUuid) {
        if (!"36c27e8ff05c4780bf6d2fa65700f22e".equals(accountUuid) && accountUuid != null && !accountUuid.isEmpty()) {
            expected.put("match", "account_" + accountUuid);
        } else {
            expected.put("match", "account_*");
        }
    }

    /**
     * Only fills a missing name. An unknown or null type leaves name unset, so the name is then
     * not compared.
     */
    private static void appendOutputName(String type, Map<String, String> expected) {
        if (!expected.containsKey("name") && type != null) {
            switch (type) {
                case "Kafka":
                    expected.put("name", "kafka");
                    break;
                case "Elasticsearch":
                    expected.put("name", "es");
                    break;
                case "Forward":
                    expected.put("name", "forward");
                    break;
                case "Syslog":
                    expected.put("name", "syslog");
                    break;
                case "Loki":
                    expected.put("name", "loki");
                    break;
            }
        }
    }

    /**
     * Removes only the first block that matches, from its header up to the next section header,
     * including its trailing blank line. With no match the content is returned unchanged.
     */
    static String removeOutputBlock(String content, Map<String, String> expected) {
        Pattern outputPattern = Pattern.compile("(?m)^\\[OUTPUT\\]\\s*$");
        Matcher matcher = outputPattern.matcher(content);
        while (matcher.find()) {
            int start = matcher.start();
            // Searching from the end of the header keeps the current [OUTPUT] line from being
            // found as the next section.
            int end = findBlockEnd(content, matcher.end());
            String block = content.substring(start, end);
            if (isExpectedOutputBlock(block, expected)) {
                return content.substring(0, start) + content.substring(end);
            }
        }
        return content;
    }

    static int findBlockEnd(String content, int offset) {
        Pattern nextSectionPattern = Pattern.compile("(?m)^\\[[A-Z]+\\]\\s*$");
        Matcher matcher = nextSectionPattern.matcher(content);
        if (matcher.find(offset)) {
            return matcher.start();
        }
        return content.length();
    }

    static boolean isExpectedOutputBlock(String block, Map<String, String> expected) {
        Map<String, String> actual = new HashMap<>();
        for (String line : block.split("\\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("[")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+", 2);
            if (parts.length == 2) {
                actual.put(parts[0], parts[1].trim());
            }
        }
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            if (!value.trim().equals(actual.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Line endings become "\n" and a final "\n" is added. On any failure the text read so far,
     * possibly "", is returned after a warning.
     */
    private static String readFile(String filePath) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (Exception e) {
            logger.warn(String.format("failed to read file: %s", e.getMessage()));
        }
        return content.toString();
    }

    /**
     * Truncates and replaces the file. Failures are only logged.
     */
    private static void writeFile(String filePath, String content) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            writer.write(content);
        } catch (Exception e) {
            logger.warn(String.format("failed to write file %s: %s", filePath, e.getMessage()));
        }
    }

    public static void generateExternalConfig(List<Map<String, Object>> invs) {
        logger.info("start to generate fluent bit external config");
        if (invs == null || invs.isEmpty()) {
            writeFile(externalConfigFilePath, "");
            return;
        }
        String extConfig = parseExternalConfig(invs);
        writeFile(externalConfigFilePath, extConfig);
    }

    /**
     * Each inventory needs uuid, serviceType and a configuration whose toString is JSON. A return
     * inside the lambda skips only the current inventory. Sections come out per inventory in the
     * order inputs, filters, outputs, and sections already rendered stay in the result even if a
     * later check skips the rest of that inventory.
     */
    public static String parseExternalConfig(List<Map<String, Object>> invs) {
        StringBuilder sb = new StringBuilder();
        ObjectMapper mapper = new ObjectMapper();
        invs.forEach(inv -> {
            String uuid = String.valueOf(inv.get("uuid"));
            String serviceType = String.valueOf(inv.get("serviceType"));

            Object configurationObj = inv.get("configuration");
            if (configurationObj == null || configurationObj.toString().trim().isEmpty()) {
                logger.warn(String.format("external configuration[uuid:%s][type:%s] contains empty configuration, skip", uuid, serviceType));
                return;
            }

            Map<String, Object> pipeline;
            try {
                // Jackson turns JSON objects into Maps and arrays into Lists, which the instanceof
                // checks below rely on.
                pipeline = mapper.readValue(
                        configurationObj.toString(),
                        new TypeReference<Map<String, Object>>() {}
                );
            } catch (Exception e) {
                logger.error(String.format("external configuration[uuid:%s][type:%s] content failed to parse: %s, skip", uuid, serviceType, e));
                return;
            }
            Object inputObj = pipeline.get("inputs");
            Object outputObj = pipeline.get("outputs");
            Object filterObj = pipeline.get("filters");
            if (inputObj instanceof List) {
                for (Object o : (List<?>) inputObj) {
                    if (o instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> input = (Map<String, Object>) o;
                        renderInput(sb, input);
                    } else {
                        logger.warn(String.format("external configuration[uuid:%s][type:%s] contains invalid input, skip", uuid, serviceType));
                    }
                }
            } else {
                // A missing inputs list only logs a warning; filters and outputs of the same
                // inventory are still rendered.
                logger.warn(String.format("external configuration[uuid:%s][type:%s] contains no input, skip", uuid, serviceType));
            }

            // Filters are optional, so no warning is logged when they are absent.
            if (filterObj instanceof List) {
                for (Object o : (List<?>) filterObj) {
                    if (o instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> filter = (Map<String, Object>) o;
                        renderFilter(sb, filter);
                    } else {
                        logger.warn(String.format("external configuration[uuid:%s][type:%s] contains invalid filter, skip", uuid, serviceType));
                    }
                }
            }

            // Without an outputs list the inventory ends here, but its inputs and filters have
            // already been appended.
            if (!(outputObj instanceof List)) {
                logger.warn(String.format("external configuration[uuid:%s][type:%s] contains no output, skip", uuid, serviceType));
                return;
            }
            for (Object o : (List<?>) outputObj) {
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> output = (Map<String, Object>) o;
                    renderOutput(sb, output);
                } else {
                    logger.warn(String.format("external configuration[uuid:%s][type:%s] contains invalid output, skip", uuid, serviceType));
                }
            }
        });

        return sb.toString();
    }

    /**
     * Only a String name equal to "tail" after trimming renders anything; any other name logs a
     * warning and adds nothing.
     */
    public static void renderInput(StringBuilder sb, Map<String, Object> input) {
        if (input == null || input.isEmpty()) {
            return;
        }
        Object nameObj = input.get("name");
        if (!(nameObj instanceof String)) {
            return;
        }

        String name = nameObj.toString().trim();

        switch (name) {
            case "tail":
                renderTailInput(sb, input);
                break;
            default:
                logger.warn(String.format("external configuration contains unsupported input type: %s, skip", name));
        }
    }

    /**
     * Any filter name is passed through, but both name and match must be non-blank strings. Other
     * keys are copied as they are, skipping name and match in any case. A List value repeats its
     * key once per non-null element, e.g. regex [a, b] gives two regex lines. Other values are
     * written with toString.
     */
    public static void renderFilter(StringBuilder sb, Map<String, Object> filter) {
        if (filter == null || filter.isEmpty()) {
            return;
        }

        Object nameObj = filter.get("name");
        Object matchObj = filter.get("match");
        if (!(nameObj instanceof String) || ((String) nameObj).trim().isEmpty()) {
            return;
        }
        if (!(matchObj instanceof String) || ((String) matchObj).trim().isEmpty()) {
            return;
        }

        sb.append("[FILTER]\n");
        sb.append("    Name   ").append(toSingleLine(((String) nameObj).trim())).append("\n");
        sb.append("    Match   ").append(toSingleLine(((String) matchObj).trim())).append("\n");
        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            String key = toSingleLine(entry.getKey());
            if ("name".equalsIgnoreCase(key) || "match".equalsIgnoreCase(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof List) {
                for (Object v : (List<?>) value) {
                    if (v != null) {
                        sb.append("    ").append(key).append("   ").append(toSingleLine(v.toString())).append("\n");
                    }
                }
            } else {
                sb.append("    ").append(key).append("   ").append(toSingleLine(value.toString())).append("\n");
            }
        }
        sb.append("\n");
    }

    /**
     * Only the name "http" is rendered; any other output type logs a warning and adds nothing.
     */
    public static void renderOutput(StringBuilder sb, Map<String, Object> output) {
        if (output == null || output.isEmpty()) {
            return;
        }
        Object nameObj = output.get("name");
        if (!(nameObj instanceof String)) {
            return;
        }

        String name = nameObj.toString().trim();

        switch (name) {
            case "http":
                renderHttpOutput(sb, output);
                break;
            default:
                logger.warn(String.format("external configuration contains unsupported output type: %s, skip", name));
        }
    }

    /**
     * Needs non-blank tag and path strings; only read_from_head is copied besides them, and any
     * other key is ignored.
     */
    public static void renderTailInput(StringBuilder sb, Map<String, Object> input) {
        Object tagObj = input.get("tag");
        Object pathObj = input.get("path");
        if (!(tagObj instanceof String) || ((String) tagObj).trim().isEmpty()) {
            return;
        }
        if (!(pathObj instanceof String) || ((String) pathObj).trim().isEmpty()) {
            return;
        }

        sb.append("[INPUT]\n");
        sb.append("    Name   tail\n");
        sb.append("    path   ").append(toSingleLine(((String) pathObj).trim())).append('\n');
        sb.append("    tag   ").append(toSingleLine(((String) tagObj).trim())).append('\n');
        appendIfPresent(sb, "read_from_head", input.get("read_from_head"));
        sb.append('\n');
    }

    /**
     * Needs a non-blank match and host and a port made only of digits. For example Integer 8080
     * and "8080" pass, while "80a" or a Double's "8080.0" are skipped with a warning. Each
     * non-null header list entry becomes its own header line.
     */
    public static void renderHttpOutput(StringBuilder sb, Map<String, Object> output) {
        Object matchObj = output.get("match");
        Object hostObj = output.get("host");
        Object portObj = output.get("port");

        if (!(matchObj instanceof String) || ((String) matchObj).trim().isEmpty()) {
            return;
        }
        if (!(hostObj instanceof String) || ((String) hostObj).trim().isEmpty()) {
            return;
        }
        if (portObj == null) {
            return;
        }

        String port = portObj.toString().trim();
        if (port.isEmpty() || !port.matches("\\d+")) {
            logger.warn(String.format("external configuration contains invalid port: %s, skip", portObj));
            return;
        }

        sb.append("[OUTPUT]\n");
        sb.append("    Name    http\n");
        sb.append("    Match   ").append(toSingleLine(((String) matchObj).trim())).append('\n');
        sb.append("    host    ").append(toSingleLine(((String) hostObj).trim())).append('\n');
        sb.append("    port    ").append(port).append('\n');
        appendIfPresent(sb, "uri", output.get("uri"));
        appendIfPresent(sb, "format", output.get("format"));
        appendIfPresent(sb, "json_date_format", output.get("json_date_format"));

        Object headerObj = output.get("header");
        if (headerObj instanceof List) {
            for (Object h : (List<?>) headerObj) {
                if (h != null) {
                    sb.append("    header  ").append(toSingleLine(h.toString())).append('\n');
                }
            }
        }
        appendIfPresent(sb, "http_user", output.get("http_user"));
        appendIfPresent(sb, "http_passwd", output.get("http_passwd"));
        sb.append('\n');
    }

    /**
     * Null values and values blank after trimming are skipped, so an empty string never creates a
     * key. A Boolean true is written as "true".
     */
    private static void appendIfPresent(StringBuilder sb, String key, Object value) {
        if (value == null) {
            return;
        }
        String v = toSingleLine(value.toString()).trim();
        if (!v.isEmpty()) {
            sb.append("    ").append(key).append("  ").append(v).append('\n');
        }
    }

    /**
     * Each run of CR and LF characters becomes one space, e.g. "a\r\n\nb" gives "a b"; null is
     * returned as null.
     */
    private static String toSingleLine(String value) {
        return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
    }
}
