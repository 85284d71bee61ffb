/*
 * Drives the fluent-bit factory the way the log module would. Each add stores a LogServerVO and
 * its account reference, validates, then calls createLogConfiguration; each remove deletes the
 * configuration and then the row. Every server added in a test is tracked in servers and removed
 * after the test, so outputs from one test do not reach the next. The tests check the rendered
 * [OUTPUT] blocks, the restart after each change, the rollback of a block fluent-bit refuses, how
 * passwords move between the database, config and secrets file, regeneration at boot, and the
 * external pipeline config.
 */
package org.fenlario.premium.externalservice.fluentbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.fenlario.core.db.DatabaseFacade;
import org.fenlario.core.encrypt.EncryptFacade;
import org.fenlario.header.apimediator.ApiMessageInterceptionException;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.core.external.service.ExternalServiceConfigurationVO;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.header.identity.AccountResourceRefVO;
import org.fenlario.log.LogConfigurationStruct;
import org.fenlario.log.server.LogCategory;
import org.fenlario.log.server.LogServerVO;
import org.fenlario.premium.externalservice.NodeTest;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.junit.After;
import org.junit.Test;

public class FluentBitServerFactoryTest extends NodeTest {
    /**
     * Owns every log server added here; the match rule and the secret keys checked below are built
     * from it.
     */
    private static final String ACCOUNT = "5f1e0c9a3b7d4e2f8a6c1b0d9e8f7a6b";
    private static final String CONF = FluentBitServiceUnitConfig.configFilePath;
    private static final String SECRETS = FluentBitServiceUnitConfig.secretsFilePath;

    private final List<LogServerVO> servers = new ArrayList<>();

    private static FluentBitServerFactory factory() {
        return context.getBean(FluentBitServerFactory.class);
    }

    private static DatabaseFacade dbf() {
        return context.getBean(DatabaseFacade.class);
    }

    private static Integer pid() {
        // The running fluent-bit's PID, compared before and after a change to show a restart
        // happened.
        return factory().fluentBitInstance.getPID();
    }

    private static LogConfigurationStruct struct(String uuid, String type, String configuration) {
        LogConfigurationStruct struct = new LogConfigurationStruct();
        struct.setUuid(uuid);
        // Inserts the configuration text raw, so it must already be valid JSON, e.g. Forward and
        // {"port":1} give {"type":"Forward","configuration":{"port":1}}.
        struct.setConfiguration(String.format("{\"type\":\"%s\",\"configuration\":%s}", type, configuration));
        return struct;
    }

    /**
     * The tests read these fields right after createLogConfiguration, so they depend on the
     * completion being called before that method returns.
     */
    static class Result extends ReturnValueCompletion<String> {
        String value;
        ErrorCode error;

        @Override
        public void success(String returnValue) {
            value = returnValue;
        }

        @Override
        public void fail(ErrorCode errorCode) {
            error = errorCode;
        }
    }

    /**
     * What the platform's log module does: store the log server and its owner, validate, then create.
     */
    private Result add(String type, String configuration) {
        LogServerVO vo = new LogServerVO();
        // A random UUID with its dashes removed, 32 hex characters.
        vo.setUuid(UUID.randomUUID().toString().replace("-", ""));
        vo.setCategory(LogCategory.PlatformOperationLog);
        vo.setAccountUuid(ACCOUNT);
        LogConfigurationStruct struct = struct(vo.getUuid(), type, configuration);
        vo.setConfiguration(struct.getConfiguration());
        // Stored before createLogConfiguration, as the log module does; the config is rebuilt from
        // stored servers, which is why a refused one still affects a later reload.
        dbf().updateAndRefresh(vo);
        AccountResourceRefVO ref = new AccountResourceRefVO();
        ref.setAccountUuid(ACCOUNT);
        ref.setResourceUuid(vo.getUuid());
        dbf().updateAndRefresh(ref);
        // Tracked before validation, so a server that fails validation or creation is still
        // removed after the test.
        servers.add(vo);

        // Throws ApiMessageInterceptionException on a bad configuration; add then stops before
        // creation, and the row stays tracked for cleanup.
        factory().validate(struct);
        Result result = new Result();
        factory().createLogConfiguration(struct, result);
        if (result.error == null) {
            // On success the completion returns the configuration string unchanged.
            assertEquals(struct.getConfiguration(), result.value);
        }
        return result;
    }

    /**
     * What the platform's log module does to remove a log server.
     */
    private void remove(LogServerVO vo) {
        factory().deleteLogConfiguration(vo.getUuid());
        dbf().remove(vo);
        servers.remove(vo);
    }

    private static String storedConfiguration(LogServerVO vo) {
        // Reads the row back from the database, so the value shows what storing did, e.g. to the
        // port or the password.
        return FluentBitConfigurationStruct.fromJson(dbf().findByUuid(vo.getUuid(), LogServerVO.class).getConfiguration()).getConfiguration();
    }

    @After
    public void removeServers() {
        // Iterates over a copy because remove changes servers.
        new ArrayList<>(servers).forEach(this::remove);
    }

    @Test
    public void validateAcceptsGoodConfigurationsAndRefusesEachBadOne() {
        String at = "\"host\":\"127.0.0.1\",\"port\":";
        // validate needs no uuid, so null is passed.
        factory().validate(struct(null, "Forward", "{" + at + "24224}"));
        factory().validate(struct(null, "Kafka", "{" + at + "9092,\"topics\":\"ops\"}"));
        factory().validate(struct(null, "Syslog", "{" + at + "514,\"mode\":\"udp\"}"));
        factory().validate(struct(null, "Elasticsearch", "{" + at + "9200,\"index\":\"ops\",\"username\":\"u\",\"password\":\"p\"}"));
        // Spaces around the equals sign are accepted, while a comma-separated second pair is
        // refused below.
        factory().validate(struct(null, "Loki", "{" + at + "3100,\"labels\":\"job = ops\"}"));

        // Each row gives a type, a configuration and a fragment of the expected error; every row
        // must fail. unreachable.invalid can never resolve, since the .invalid domain is reserved.
        String[][] refused = {
                {"Fluentd", "{" + at + "24224}", "Unknown fluentbit output type"},
                {"Forward", "{\"port\":24224}", "host can not be null"},
                {"Forward", "{\"host\":\"unreachable.invalid\",\"port\":24224}", "is not available"},
                {"Forward", "{\"host\":\"127.0.0.1\"}", "port can not be null"},
                {"Kafka", "{" + at + "9092}", "kafka topics can not be null"},
                {"Syslog", "{" + at + "514}", "syslog mode can not be null"},
                {"Elasticsearch", "{" + at + "9200,\"index\":\"\"}", "index can not be null"},
                {"Elasticsearch", "{" + at + "9200,\"index\":\"ops\",\"httpUser\":\"u\"}", "both empty or both non-empty"},
                {"Loki", "{" + at + "3100}", "loki labels can not be null"},
                {"Loki", "{" + at + "3100,\"labels\":\"a=b,c=d\"}", "needs to be key=value"},
                {"Loki", "{" + at + "3100,\"labels\":\"a=b\",\"password\":\"p\"}", "both empty or both non-empty"},
        };
        for (String[] r : refused) {
            try {
                factory().validate(struct(null, r[0], r[1]));
                // fail throws AssertionError, which the catch below does not take, so a bad row
                // that passes fails the test.
                fail(String.format("%s %s passed", r[0], r[1]));
            } catch (ApiMessageInterceptionException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(r[2]));
            }
        }
    }

    @Test
    public void addingEachOutputWritesItsBlockAndRestartsFluentBit() throws Exception {
        // Each row gives a type, its configuration and one line its block must contain; rows are
        // added in order, so Elasticsearch ends up at index 2 of servers and Loki at index 4.
        String[][] outputs = {
                {"Forward", "{\"host\":\"127.0.0.1\",\"port\":24224}", "name forward"},
                {"Syslog", "{\"host\":\"127.0.0.1\",\"port\":514,\"mode\":\"udp\"}", "syslog_format rfc5424"},
                {"Elasticsearch", "{\"host\":\"127.0.0.1\",\"port\":9200,\"index\":\"ops\",\"username\":\"elastic\",\"password\":\"es-secret\"}", "index ops"},
                {"Kafka", "{\"host\":\"127.0.0.1\",\"port\":9092,\"topics\":\"ops\"}", "brokers 127.0.0.1:9092"},
                {"Loki", "{\"host\":\"127.0.0.1\",\"port\":3100,\"labels\":\"job=ops\",\"httpUser\":\"loki\",\"httpPassword\":\"loki-secret\",\"tls\":\"off\"}", "labels job=ops"},
        };
        for (String[] o : outputs) {
            Integer before = pid();
            Result result = add(o[0], o[1]);
            assertNull(String.valueOf(result.error), result.error);
            // Block lines are indented four spaces and end in a newline, so the whole line must
            // match.
            assertTrue(read(CONF), read(CONF).contains("    " + o[2] + "\n"));
            assertTrue(factory().fluentBitInstance.isAlive());
            // A new PID shows every add restarted fluent-bit.
            assertNotEquals(before, pid());
        }
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of [OUTPUT] headers, here 5; the bracket is escaped because it opens a regex
        // class.
        assertEquals(5, read(CONF).split("\\[OUTPUT]", -1).length - 1);
        // Every block matches records tagged with the owning account.
        assertTrue(read(CONF).contains("    match account_" + ACCOUNT + "\n"));
        // the port stays a whole number on its way through the database
        assertTrue(read(CONF).contains("    port 24224\n"));
        // Gson reads a number in a generic map as a Double, so a round trip through one would
        // store 24224.0.
        assertFalse(storedConfiguration(servers.get(0)).contains("24224.0"));

        // passwords: encrypted in the database, plain only in the secrets file, referenced in the config
        EncryptFacade encrypt = context.getBean(EncryptFacade.class);
        // The key part and the plain password for Elasticsearch (servers index 2) and Loki (index
        // 4).
        String[][] secrets = {{"ES", "es-secret"}, {"LOKI", "loki-secret"}};
        for (int i = 0; i < secrets.length; i++) {
            String stored = storedConfiguration(servers.get(i == 0 ? 2 : 4));
            assertFalse(stored.contains(secrets[i][1]));
            // Even the Elasticsearch row, given username and password, must end up stored under
            // httpPassword, encrypted.
            String httpPassword = (String) JSONObjectUtil.toObject(stored, java.util.Map.class).get("httpPassword");
            assertEquals(secrets[i][1], encrypt.decrypt(httpPassword));
            // Joins the output part with the account in upper case, e.g. ES gives
            // FB_HTTP_PASSWD_ES_ACCOUNT_ followed by ACCOUNT upper-cased.
            String key = "FB_HTTP_PASSWD_" + secrets[i][0] + "_ACCOUNT_" + ACCOUNT.toUpperCase();
            // The config refers to the secret through ${key}, fluent-bit's environment-variable
            // syntax, and never holds the password itself.
            assertTrue(read(CONF).contains("http_passwd ${" + key));
            assertFalse(read(CONF).contains(secrets[i][1]));
            assertTrue(read(SECRETS).contains(key) && read(SECRETS).contains("=" + secrets[i][1] + "\n"));
        }
    }

    @Test
    public void outputThatFluentBitRefusesIsRolledBack() throws Exception {
        add("Forward", "{\"host\":\"127.0.0.1\",\"port\":24224}");
        // passes validation, but fluent-bit refuses the tls value
        Result result = add("Loki", "{\"host\":\"127.0.0.1\",\"port\":3100,\"labels\":\"job=ops\",\"httpUser\":\"u\",\"httpPassword\":\"p\",\"tls\":\"maybe\"}");
        // A refused output reports failure and gives no value.
        assertNull(result.value);
        assertTrue(result.error.getDetails(), result.error.getDetails().contains("inactive state"));
        // The Loki block is taken back out while the earlier Forward block stays, and no Loki
        // secret is left in the secrets file.
        assertFalse(read(CONF).contains("name loki"));
        assertTrue(read(CONF).contains("name forward"));
        assertFalse(read(SECRETS).contains("LOKI"));

        // the refused configuration is still stored: a reload that cannot bring fluent-bit up fails
        OperationFailureException e = assertThrows(OperationFailureException.class, () -> factory().fluentBitInstance.reload());
        assertTrue(e.getMessage(), e.getMessage().contains("inactive state"));
        // Removing the stored Loki server is what lets fluent-bit come up again.
        remove(servers.get(1));
        assertTrue(factory().fluentBitInstance.isAlive());
    }

    @Test
    public void removingAnOutputDropsItsBlockAndSecret() throws Exception {
        add("Forward", "{\"host\":\"127.0.0.1\",\"port\":24224}");
        add("Elasticsearch", "{\"host\":\"127.0.0.1\",\"port\":9200,\"index\":\"ops\",\"httpUser\":\"u\",\"httpPassword\":\"gone\"}");
        assertTrue(read(SECRETS).contains("=gone"));
        Integer before = pid();

        remove(servers.get(1));
        assertFalse(read(CONF).contains("name es"));
        assertTrue(read(CONF).contains("name forward"));
        assertFalse(read(SECRETS).contains("=gone"));
        assertTrue(factory().fluentBitInstance.isAlive());
        // Removing an output also restarts fluent-bit.
        assertNotEquals(before, pid());

        // the same output added again with a new password: the newer secret is the one kept
        String es = "{\"host\":\"127.0.0.1\",\"port\":9200,\"index\":\"ops\",\"httpUser\":\"u\",\"httpPassword\":\"%s\"}";
        // Both Elasticsearch servers share one account, so by the key format above they share one
        // secret key.
        add("Elasticsearch", String.format(es, "old"));
        add("Elasticsearch", String.format(es, "new"));
        // Index 1 is the older of the two, since the first Elasticsearch server was already
        // removed; removing it must keep the secret the newer server uses.
        remove(servers.get(1));
        assertTrue(read(SECRETS).contains("=new\n"));
        assertFalse(read(SECRETS).contains("=old"));
    }

    @Test
    public void bootRegeneratesConfigFromStoredServersAndStartsOnlyWithOutputs() throws Exception {
        add("Kafka", "{\"host\":\"127.0.0.1\",\"port\":9092,\"topics\":\"ops\"}");
        add("Loki", "{\"host\":\"127.0.0.1\",\"port\":3100,\"labels\":\"job=ops\",\"username\":\"u\",\"password\":\"boot-secret\"}");
        // Stops fluent-bit and empties both files, so only regeneration at boot can bring their
        // content back.
        factory().stop();
        Files.write(Paths.get(CONF), new byte[0]);
        Files.write(Paths.get(SECRETS), new byte[0]);

        boot();
        assertTrue(read(CONF).contains("brokers 127.0.0.1:9092"));
        assertTrue(read(CONF).contains("labels job=ops"));
        assertTrue(read(SECRETS).contains("=boot-secret\n"));
        assertTrue(factory().fluentBitInstance.isAlive());
        factory().stop();
        assertFalse(factory().fluentBitInstance.isAlive());

        // Deletes the rows without deleteLogConfiguration, so the next boot finds no stored
        // servers, renders no outputs and leaves fluent-bit stopped.
        new ArrayList<>(servers).forEach(vo -> {
            dbf().remove(vo);
            servers.remove(vo);
        });
        boot();
        assertFalse(read(CONF).contains("[OUTPUT]"));
        assertFalse(factory().fluentBitInstance.isAlive());
    }

    @Test
    public void externalConfigRendersThePipelineAndRestartsFluentBit() throws Exception {
        ExternalServiceConfigurationVO vo = new ExternalServiceConfigurationVO();
        vo.setUuid(UUID.randomUUID().toString().replace("-", ""));
        // Must equal the name later passed to externalConfig for the pipeline to be rendered.
        vo.setServiceType("FluentBitServer");
        vo.setConfiguration("{\"inputs\":[{\"name\":\"tail\",\"tag\":\"ext.app\",\"path\":\"/tmp/app.log\"}],"
                + "\"filters\":[{\"name\":\"grep\",\"match\":\"ext.*\",\"regex\":\"level error\"}],"
                + "\"outputs\":[{\"name\":\"http\",\"match\":\"ext.*\",\"host\":\"127.0.0.1\",\"port\":8888,\"uri\":\"/logs\"}]}");
        dbf().updateAndRefresh(vo);
        FluentBitServerImpl server = factory().fluentBitInstance;
        String external = FluentBitServiceUnitConfig.externalConfigFilePath;
        try {
            Integer before = pid();
            server.externalConfig("FluentBitServer");
            String conf = read(external);
            // Spacing differs per section, e.g. three spaces after Name in INPUT and four in
            // OUTPUT, and keys follow a fixed order, not the JSON's, so these strings pin the
            // exact rendering.
            assertTrue(conf, conf.contains("[INPUT]\n    Name   tail\n    path   /tmp/app.log\n    tag   ext.app\n"));
            assertTrue(conf, conf.contains("[FILTER]\n    Name   grep\n    Match   ext.*\n    regex   level error\n"));
            assertTrue(conf, conf.contains("[OUTPUT]\n    Name    http\n    Match   ext.*\n    host    127.0.0.1\n    port    8888\n    uri  /logs\n"));
            assertTrue(server.isAlive());
            assertNotEquals(before, pid());

            dbf().remove(vo);
            // A call for another service type leaves the file as it was, even though the row is
            // gone.
            server.externalConfig("MarketPlaceServer");
            assertEquals(conf, read(external));
        } finally {
            // Runs even when an assertion fails: the row is removed, externalConfig runs again
            // without it, and fluent-bit is stopped.
            dbf().remove(vo);
            server.externalConfig("FluentBitServer");
            server.stop();
        }
    }
}
