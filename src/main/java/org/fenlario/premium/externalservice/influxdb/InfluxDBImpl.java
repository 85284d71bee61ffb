/*
 * Runs and supervises a local InfluxDB server on the management node through a systemd unit. start
 * renders the server config from a classpath template and the unit file from a built-in template,
 * and writes each one only when its content differs from what is on disk. It then restarts the
 * unit and polls isAlive, which queries the server with the influx client. stop asks systemd to
 * stop the unit, then kills any process that still matches getCommandLineKeywords. When unit tests
 * run without the simulator, start does nothing and the client and server paths switch to copies
 * under tempPath.
 */
package org.fenlario.premium.externalservice.influxdb;

import groovy.lang.Writable;
import groovy.text.GStringTemplateEngine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.core.Platform;
import org.fenlario.core.externalservice.AbstractLocalExternalService;
import org.fenlario.core.externalservice.ExternalServiceCapabilitiesBuilder;
import org.fenlario.core.externalservice.LocalServiceUnitConfig;
import org.fenlario.header.core.external.service.ExternalServiceCapabilities;
import org.fenlario.premium.externalservice.prometheus.PrometheusConstant;
import org.fenlario.utils.Bash;
import org.fenlario.utils.ShellResult;
import org.fenlario.utils.ShellUtils;
import org.fenlario.utils.TimeUtils;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;
import org.fenlario.utils.path.PathUtil;

class InfluxDBImpl extends AbstractLocalExternalService implements InfluxDB {
    private static final CLogger logger = Utils.getLogger(InfluxDBImpl.class);
    private static GStringTemplateEngine engine = new GStringTemplateEngine();
    private static final String confPath = PathUtil.join(CoreGlobalProperty.DATA_DIR, "influxdb", "influxdb-service.conf");
    /**
     * Falls back to an empty base when the catalina.home system property is unset; isAlive is the
     * only reader, and uses it to show the log tail.
     */
    private static final String logPath = PathUtil.join(System.getProperty("catalina.home") == null ? "" : System.getProperty("catalina.home"), "logs", "influxdb.log");
    final public static String servicePath = "/lib/systemd/system/influxdb-server.service";
    final public static String tempPath = "/tmp/zstack-zwatch/";
    /**
     * Binary paths under tempPath, used in place of the classpath binaries when unit tests run
     * without the simulator.
     */
    private static final String tempInfluxdPath = PathUtil.join(tempPath, PrometheusConstant.INFLUXD_BIN_FILENAME);
    private static final String tempInfluxPath = PathUtil.join(tempPath, PrometheusConstant.INFLUX_BIN_FILENAME);
    /**
     * Built once in the constructor and returned by getExternalServiceCapabilities.
     */
    ExternalServiceCapabilities capabilities;


    /**
     * Declares that config reload is not supported and creates the directory that holds the config
     * file. mkdir creates only that last level, so DATA_DIR itself is expected to exist.
     */
    public InfluxDBImpl() {
        capabilities = ExternalServiceCapabilitiesBuilder.build()
                .reloadConfig(false);

        File dir = new File(confPath).getParentFile();
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public String getName() {
        // Includes the management server IP, so each management node names its own instance.
        return String.format("influxdb-on-management-node-%s", Platform.getManagementServerIp());
    }

    @Override
    public boolean isAlive() {
        // A server with no matching process is reported dead without running the client.
        if (getPID() == null) {
            return false;
        }
        String influxPath = InfluxDBConstant.INFLUX;
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            influxPath = tempInfluxPath;
        }
        ShellResult res;
        // An empty user means the client connects without credentials; otherwise the configured
        // user and password go on its command line.
        if ("".equals(InfluxDBServiceGlobalProperty.USER)) {
            res = ShellUtils.runAndReturn(String.format("%s -host 127.0.0.1 -execute 'show databases'",
                    influxPath), false);
        } else {
            res = ShellUtils.runAndReturn(String.format("%s -username %s -password %s -host 127.0.0.1 -execute 'show databases'",
                    influxPath, InfluxDBServiceGlobalProperty.USER, InfluxDBServiceGlobalProperty.PASSWORD), false);
        }
        if (!res.isReturnCode(0)) {
            // The trailing true makes the shell command end with status zero whether or not the
            // log file exists.
            String log = ShellUtils.run(String.format("[ -f %s ] && tail -10 %s || echo '%s not exists'; true", logPath, logPath, logPath));
            logger.debug(String.format("influxdb is not running, %s\n %s", res.getExecutionLog(), log));
        }
        return res.isReturnCode(0);
    }

    public ExternalServiceCapabilities getExternalServiceCapabilities() {
        return capabilities;
    }

    /**
     * Does nothing, in line with the reloadConfig(false) capability. Config changes are applied by
     * start, which rewrites the files and restarts the unit.
     */
    @Override
    public void reload() {

    }

    /**
     * Keywords that identify the running server by its command line: the server binary's file
     * name, then -config and the config file name. They match the ExecStart line built in
     * makeServiceContent.
     */
    protected String[] getCommandLineKeywords() {
        return new String[]{PrometheusConstant.INFLUXD_BIN_FILENAME, "-config", "influxdb-service.conf"};
    }

    private void forceStop() {
        Integer pid;
        // A kill that fails on a process still running throws; otherwise this loop ends when
        // getPID finds no matching process.
        while ((pid = getPID()) != null) {
            killProcess(pid);
        }
    }

    /**
     * Sends a plain kill (SIGTERM) to pid. A RuntimeException from the script is rethrown only
     * when getPID still returns the same pid.
     */
    private void killProcess(int pid) {
        try {
            new Bash() {
                @Override
                protected void scripts() {
                    setE();
                    run(String.format("kill %d", pid), true, null);
                }
            }.execute();
        } catch (RuntimeException e) {
            // a process that ended between getPID and kill is not an error
            if (Objects.equals(getPID(), pid)) {
                throw e;
            }
        }
    }

    @Override
    public void start() {
        // Unit tests without the simulator never launch a real server.
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return;
        }

        // Ending both the process found by killOldVersion and any current server first means the
        // restart below begins with no server running.
        killOldVersion();
        forceStop();

        // prepare returns true when the config or unit file changed. Because forceStop has just
        // ended every matching process, isAlive is normally false as well, so the unit is
        // restarted in both cases.
        if (prepare() || !isAlive()) {
            restart();
            // A non-positive detect timeout falls back to 30 seconds. With the default of 300,
            // isAlive is polled once a second for up to five minutes.
            long timeout = InfluxDBServiceGlobalProperty.INFLUXDB_PROCESS_DETECT_TIMEOUT > 0 ? InfluxDBServiceGlobalProperty.INFLUXDB_PROCESS_DETECT_TIMEOUT : 30L;
            TimeUtils.loopExecuteUntilTimeoutIgnoreException(timeout, 1, TimeUnit.SECONDS, this::isAlive);
        }
    }

    /**
     * Looks for a server launched with influxdb.conf under DATA_DIR and kills it;
     * getCommandLineKeywords, which names influxdb-service.conf, would not match that command
     * line. Unlike killProcess, a failing kill here is not caught.
     */
    private void killOldVersion() {
        Integer pid = processFinder.findByCommandLineKeywords(CoreGlobalProperty.DATA_DIR, "influxdb", "-config", "influxdb.conf");
        if (pid != null) {
            new Bash() {
                @Override
                protected void scripts() {
                    setE();
                    run(String.format("kill %d", pid), true, null);
                }
            }.execute();
        }
    }


    @Override
    public void stop() {
        // systemd is used exactly when start would have run; in unit tests without the simulator,
        // only forceStop acts.
        if (Platform.isSimulatorOn() || !CoreGlobalProperty.UNIT_TEST_ON) {
            sysctl("stop");
        }
        Thread.yield();
        forceStop();
    }

    @Override
    public void restart() {
        // Restarts through systemd only and writes no files, so start is the path that applies
        // config changes.
        if (Platform.isSimulatorOn() || !CoreGlobalProperty.UNIT_TEST_ON) {
            sysctl("restart");
        }
    }

    /**
     * Runs systemctl with the given verb on the influxdb-server unit, which writeServiceContent
     * installs at servicePath.
     */
    private void sysctl(String ctl) {
        new Bash() {
            @Override
            protected void scripts() {
                run("systemctl %s influxdb-server", ctl);
            }
        }.execute();
    }

    private boolean prepare() {
        // start returns early whenever this condition is false, so a call from start always takes
        // the production branch.
        if (Platform.isSimulatorOn() || !CoreGlobalProperty.UNIT_TEST_ON) {
            return prepareInProductionEnvironment();
        }
        return true;
    }

    private boolean prepareInProductionEnvironment() {
        LocalServiceUnitConfig config = getConfigurations();

        // Collects the paths that were rewritten; only whether it is empty decides the result.
        List<String> changedFiles = new ArrayList<String>();
        // Both binaries are made executable on every call, whether or not any file changes.
        PathUtil.setFilePosixPermissions(InfluxDBConstant.INFLUX_SERVER, "rwxr-xr-x");
        PathUtil.setFilePosixPermissions(InfluxDBConstant.INFLUX, "rwxr-xr-x");
        if (writeConfigContent(config)) {
            changedFiles.add(config.getConfigFilePath());
        }
        if (writeServiceContent(config)) {
            changedFiles.add(config.getServiceUnitPath());
        }

        return !changedFiles.isEmpty();
    }

    private LocalServiceUnitConfig getConfigurations() {
        LocalServiceUnitConfig config = new LocalServiceUnitConfig();
        config.setConfigFilePath(confPath);
        config.setConfigFileContent(makeConfigContent());
        logger.debug("new config is " + config.getConfigFileContent());
        config.setServiceUnitPath(servicePath);
        config.setServiceUnitContent(makeServiceContent());
        return config;
    }

    private String makeConfigContent() {
        // The config is rendered from the influxdb/influxdb_config template on the classpath with
        // GStringTemplateEngine.
        File initialConf = PathUtil.findFileOnClassPath("influxdb/influxdb_config");
        if (initialConf == null) {
            throw new RuntimeException("cannot find influxdb_config in classpath");
        }

        try {
            // Each flag is parsed with Boolean.parseBoolean, so only "true" in any letter case
            // counts. Auth is written as an active line only when enabled, while the two log
            // settings are active lines only when disabled. With the defaults the template gets '#
            // auth-enabled = false', 'log-enabled = false' and 'query-log-enabled = false'.
            String authEnabled = Boolean.parseBoolean(InfluxDBServiceGlobalProperty.ENABLE_AUTH) ? "auth-enabled = true" : "# auth-enabled = false";
            String httpLogEnabled = Boolean.parseBoolean(InfluxDBServiceGlobalProperty.ENABLE_HTTP_LOG) ? "# log-enabled = true" : "log-enabled = false";
            String queryLogEnabled = Boolean.parseBoolean(InfluxDBServiceGlobalProperty.ENABLE_QUERY_LOG) ? "# query-log-enabled = true" : "query-log-enabled = false";

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("DATA_DIR", CoreGlobalProperty.DATA_DIR);
            parameters.put("authEnabled", authEnabled);
            parameters.put("httpLogEnabled", httpLogEnabled);
            parameters.put("queryLogEnabled", queryLogEnabled);

            // The reader is closed by try-with-resources. Any failure while rendering is rethrown
            // as a RuntimeException carrying only the original message.
            try (FileReader reader = new FileReader(initialConf)) {
                Writable tmpl = engine.createTemplate(reader).make(parameters);
                return tmpl.toString();
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format("create influxdb config from %s failed: %s",
                    initialConf.getAbsolutePath(), e.getMessage()));
        }
    }

    /**
     * Built once when the class is initialised, so memoryLimit reads the memory and restart
     * properties at that moment. ${BINARY_PATH} and ${PARAMETERS} are GString placeholders that
     * makeServiceContent fills in.
     */
    private static final String INFLUXDB_SERVICE_UNIT_TEMPLATE = new StringBuilder(
        "[Unit]\n" +
        "Description=ZStack Managed Influxdb Service\n" +
        "After=network.target\n" +
        "[Service]\n" +
        "Type=simple\n" +
        "User=zstack\n" +
        "ExecStart=${BINARY_PATH} ${PARAMETERS}\n" +
        "Restart=always\n")
        .append(memoryLimit())
        .append("LimitNOFILE=32768\n")
        .append("[Install]\n")
        .append("WantedBy=default.target")
        .toString();

    private String makeServiceContent() {
        String binaryPath;
        // Same test switch as isAlive, so in unit tests the unit points at the binary under
        // tempPath.
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            binaryPath = tempInfluxdPath;
        } else {
            binaryPath = InfluxDBConstant.INFLUX_SERVER;
        }
        try {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("BINARY_PATH", binaryPath);
            // ExecStart thus becomes the server binary path, followed by -config and confPath.
            parameters.put("PARAMETERS", String.format("-config %s", confPath));

            Writable tmpl = engine.createTemplate(INFLUXDB_SERVICE_UNIT_TEMPLATE).make(parameters);
            return tmpl.toString();
        } catch (Exception e) {
            throw new RuntimeException(String.format("create influxdb service unit failed: %s", e.getMessage()));
        }
    }

    private boolean writeConfigContent(LocalServiceUnitConfig config) {
        // Nothing is written when the file already holds exactly this content, so an unchanged
        // config alone causes no restart.
        if (compareWithFile(config.getConfigFilePath(), config.getConfigFileContent())) {
            return false;
        }

        File configFile = new File(config.getConfigFilePath());
        // An existing file is deleted before writing; if the delete fails, the method aborts with
        // a RuntimeException.
        if (configFile.exists() && !configFile.delete()) {
            throw new RuntimeException("Cannot delete file : " + configFile.toString());
        }

        try {
            // This FileUtils overload writes with the platform default charset.
            FileUtils.writeStringToFile(configFile, config.getConfigFileContent());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Reopens the file to fsync it. A sync failure is only logged, and the method still
        // reports the file as changed.
        try (RandomAccessFile file = new RandomAccessFile(config.getConfigFilePath(), "rw")) {
            file.getFD().sync();
        } catch (IOException e) {
            logger.warn("Sync file system fail.");
        }

        return true;
    }

    private boolean writeServiceContent(LocalServiceUnitConfig config) {
        if (compareWithFile(config.getServiceUnitPath(), config.getServiceUnitContent())) {
            return false;
        }

        new Bash() {
            @Override
            protected void scripts() {
                setE();
                // The unit is written through the shell: mode 600 while the content is written,
                // then 644. The content sits inside single quotes with echo -n, so it must contain
                // no single quote, and the file ends without a trailing newline.
                run("touch %s", config.getServiceUnitPath());
                run("chmod 600 %s", config.getServiceUnitPath());
                run("echo -n '%s' > %s", config.getServiceUnitContent(), config.getServiceUnitPath());
                run("chmod 644 %s", config.getServiceUnitPath());
                run("sync");
                // daemon-reload is tried up to three times, five seconds apart, so that systemd
                // picks up the new unit; this step runs with different flags from the steps above.
                run("for i in 1 2 3; do sudo systemctl daemon-reload && break || sleep 5; done", false, null);
            }
        }.execute();

        return true;
    }

    /**
     * Adds a MemoryLimit line only when the limit exceeds 131072 (128 * 1024); systemd reads a
     * bare number as bytes. With the default of -1 the result is "RestartSec=5s\n". With
     * 1073741824 it is "MemoryLimit=1073741824\nRestartSec=5s\n".
     */
    private static String memoryLimit() {
        if (InfluxDBServiceGlobalProperty.INFLUXDB_MEMORY_Limit > 128 * 1024) {
            return String.format("MemoryLimit=%d\nRestartSec=%s\n",
                    InfluxDBServiceGlobalProperty.INFLUXDB_MEMORY_Limit,
                    InfluxDBServiceGlobalProperty.INFLUXDB_RESTART_SEC);
        } else {
            return String.format("RestartSec=%s\n", InfluxDBServiceGlobalProperty.INFLUXDB_RESTART_SEC);
        }
    }

    /**
     * Returns true only when filePath exists, is not a directory, can be read, and its whole text
     * equals content. Every other case, including a read error (which is logged), counts as
     * different and forces a rewrite.
     */
    private static boolean compareWithFile(String filePath, String content) {
        // for compare influxdb_config and service unit.
        File f = new File(filePath);
        if (!f.exists() || f.isDirectory()) {
            return false;
        }

        try {
            String fileContent = FileUtils.readFileToString(f);
            return fileContent.equals(content);
        } catch (IOException e) {
            logger.warn(e.getLocalizedMessage());
        }

        return false;
    }


}
