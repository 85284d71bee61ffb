/*
 * Runs the app center server as a local systemd service. In app center mode, start hands a
 * background task the setup done by prepare, which creates the base directory, merges the config
 * file and writes the unit file; the task then restarts the unit through systemctl. The static
 * isReady flag records that setup succeeded. restart does nothing until it is set, and later
 * starts skip setup. stop asks systemd to stop the unit only when a process is found.
 */
package org.fenlario.premium.externalservice.appcenter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.fenlario.core.Platform;
import org.fenlario.core.externalservice.AbstractLocalExternalService;
import org.fenlario.core.externalservice.ExternalServiceCapabilitiesBuilder;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.core.thread.Task;
import org.fenlario.header.core.external.service.ExternalServiceCapabilities;
import org.fenlario.utils.Bash;
import org.fenlario.utils.path.PathUtil;

@Configurable(preConstruction=true, autowire=Autowire.BY_TYPE)
public class AppCenterServerImpl extends AbstractLocalExternalService implements AppCenterServer {
    /**
     * Built with reloadConfig(false), which matches the empty reload method.
     */
    ExternalServiceCapabilities capabilities;
    @Autowired
    private ThreadFacade thdf;
    /**
     * The flag is static, so one successful prepare serves every instance the factory creates.
     */
    static boolean isReady = false;

    public AppCenterServerImpl() {
        capabilities = ExternalServiceCapabilitiesBuilder.build().reloadConfig(false);
    }

    @Override
    public String getName() {
        // The name embeds the management node IP, giving one entry per node. The factory uses it
        // as the key when looking the service up in the manager.
        return String.format("appcenter-server-on-management-node-%s", Platform.getManagementServerIp());
    }

    @Override
    protected String[] getCommandLineKeywords() {
        return new String[]{"zstack-appcenter-server/bin/appcenter-server", "start", "-c", AppCenterServiceUnitConfig.configFilePath };
    }

    @Override
    public void start() {
        if (AppCenterServerGlobalProperty.isAppCenterMode()) {
            // Runs asynchronously, so start returns before setup or the restart has happened.
            // Failures show up only in the task and the log.
            thdf.submit(new Task<Void>() {
                @Override
                public String getName() {
                    return "init zstack-appcenter-server";
                }

                @Override
                public Void call() throws Exception {
                    // retry the preparation once a second until it succeeds, for about a minute;
                    // then the task fails and the next start tries again
                    for (int tries = 1; !isReady; tries++) {
                        try {
                            prepare();
                            isReady = true;
                        } catch (Exception e) {
                            logger.warn(e.getMessage());
                            // Gives up after the sixtieth failed try, about a minute of one-second
                            // sleeps. isReady stays false, so a later start repeats the whole
                            // loop.
                            if (tries >= 60) {
                                throw e;
                            }
                            TimeUnit.SECONDS.sleep(1);
                        }
                    }

                    // Reached only once isReady is set, either by this run or by an earlier one.
                    sysctl("restart");
                    return null;
                }
            });
        }
    }

    @Override
    public void restart() {
        // Before prepare has succeeded, the unit file may not be written yet, so the restart is
        // skipped.
        if (!isReady) { return; }

        if (AppCenterServerGlobalProperty.isAppCenterMode())
            sysctl("restart");
    }

    @Override
    public void stop() {
        // When getPID finds no process, stopping an absent service does nothing.
        if (!isAlive())
            return;

        sysctl("stop");
    }

    final void sysctl(String ctl) {
        new Bash() {
            @Override
            protected void scripts() {
                setE();
                run("systemctl %s zstack-appcenter-server", ctl);
            }
        }.execute();
    }

    @Override
    public boolean isAlive() {
        if (getPID() != null) {
            return true;
        }

        return false;
    }

    @Override
    public ExternalServiceCapabilities getExternalServiceCapabilities() {
        return capabilities;
    }

    @Override
    public void reload() {

    }

    final void prepare() {
        // The user the JVM runs as becomes the owner of the whole base directory through the chown
        // -R below.
        String username = System.getProperty("user.name");

        new Bash() {
            @Override
            protected void scripts() {
                setE();
                run("mkdir -p %s", AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH);
                run("touch %s", AppCenterServiceUnitConfig.configFilePath);
                run("chown -R %s:%s %s",
                        username, username, AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH);
            }
        }.execute();

        new Bash() {
            @Override
            protected void scripts() {
                // The touch above normally makes this branch the one taken. The else branch writes
                // a fresh file and creates the app data directory.
                if (PathUtil.exists(AppCenterServiceUnitConfig.configFilePath)) {
                    // unsetE comes before the loop because grep returns nonzero for a missing key;
                    // that is an expected case and selects the append branch.
                    unsetE();
                    Map<String, String> contents = AppCenterServiceUnitConfig.getConfigContent();
                    contents.forEach((k, v) -> {
                        int code = run("grep -e '\\s*%s' %s", k, AppCenterServiceUnitConfig.configFilePath);
                        if (code != 0) {
                            // Slashes are escaped for sed's slash delimiter, so
                            // /var/lib/zstack/appcenter becomes \/var\/lib\/zstack\/appcenter.
                            run("echo %s=%s >> %s", k, v.replaceAll("/", "\\\\/"),
                                    AppCenterServiceUnitConfig.configFilePath);
                        } else {
                            // An existing app_path line is kept as it is, so a changed app data
                            // location survives later prepares.
                            if (k.trim().equalsIgnoreCase("app_path")) {
                                return;
                            }
                            run("sed -i 's/^%s.*/%s=%s/' %s", k, k, v.replaceAll("/", "\\\\/"),
                                    AppCenterServiceUnitConfig.configFilePath);
                        }
                    });
                    setE();
                } else {
                    setE();
                    run("mkdir -p %s", AppCenterServiceUnitConfig.defaultAppDataPath);
                    run("echo '%s' > %s", AppCenterServiceUnitConfig.makeConfigContent(),
                            AppCenterServiceUnitConfig.configFilePath);
                }

                run("sync");
            }
        }.execute();

        new Bash() {
            @Override
            protected void scripts() {
                setE();
                run("touch %s", AppCenterServiceUnitConfig.serviceUnitPath);
                run("chmod 600 %s", AppCenterServiceUnitConfig.serviceUnitPath);
                run("echo '%s' > %s", AppCenterServiceUnitConfig.makeServiceUnitConfig(),
                        AppCenterServiceUnitConfig.serviceUnitPath);
                run("chmod 644 %s", AppCenterServiceUnitConfig.serviceUnitPath);
                run("sync");
                // daemon-reload makes systemd read the rewritten unit before start issues its
                // restart.
                run("systemctl daemon-reload");
            }
        }.execute();
    }
}
