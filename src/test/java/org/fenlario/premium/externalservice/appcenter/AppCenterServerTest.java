/*
 * Exercises the app center server through the mode the factory reads. With mode on, the server
 * must write its config and service unit and serve /apps. A second start must keep an app_path it
 * finds and rewrite the other keys. With mode off it must stop, and on a supported machine the
 * value "On" must be refused. The second test points the base path under /dev/null and checks that
 * the start's task still ends without the server coming up. Both tests reset the static properties
 * in finally blocks, because those properties stay set for every later test in the JVM.
 */
package org.fenlario.premium.externalservice.appcenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.premium.externalservice.NodeTest;
import org.fenlario.utils.path.PathUtil;
import org.junit.Test;

public class AppCenterServerTest extends NodeTest {
    /**
     * Captured when the class loads, so the second test can restore the base path after changing
     * it.
     */
    private static final String BASE = AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH;
    private static final String APPS = "http://127.0.0.1:" + AppCenterServerGlobalProperty.APPCENTER_SERVER_PORT + "/apps";

    /**
     * A boot's factory start with the given mode; on a machine that is not amd64 the factory skips
     * the server by design, so the server is started as the factory would.
     */
    private static void start(String mode) {
        AppCenterServerGlobalProperty.APPCENTER_SERVER_MODE = mode;
        // The factory is created through the context so its dependencies get injected; its start
        // reads the mode assigned just above.
        if (AppCenterServiceUnitConfig.isSupportedArch()) {
            context.getAutowireCapableBeanFactory().createBean(AppCenterServerFactory.class).start();
        } else if (mode.equals("on")) {
            server().start();
        } else {
            server().stop();
        }
    }

    private static AppCenterServerImpl server() {
        // The throwaway instance only supplies the service name; the instance the manager returns
        // is the one cast and used.
        return (AppCenterServerImpl) context.getBean(ExternalServiceManager.class)
                .getService(new AppCenterServerImpl().getName(), AppCenterServerImpl::new);
    }

    @Test
    public void modeOnServesAppsOffStopsAndOtherIsRefused() throws Exception {
        try {
            // Removing the whole base directory makes the first start create everything it writes
            // there.
            FileUtils.deleteDirectory(new File(BASE));
            // isReady is static, so without this reset it would keep whatever value an earlier
            // start in this JVM left.
            AppCenterServerImpl.isReady = false;
            start("on");
            // An app_path holding no apps yields an empty list.
            assertTrue(waitUntil(30, () -> http("GET", APPS).equals("{\"apps\": []}")));
            String cfg = read(AppCenterServiceUnitConfig.configFilePath);
            // The trailing newline in each expected key stops a port such as 80 from matching a
            // longer value such as 8080.
            assertTrue(cfg, cfg.contains("server_port=" + AppCenterServerGlobalProperty.APPCENTER_SERVER_PORT + "\n"));
            assertTrue(cfg, cfg.contains("log_path=" + BASE + "/appcenter-server.log\n"));
            assertTrue(cfg, cfg.contains("app_path=" + AppCenterServiceUnitConfig.defaultAppDataPath + "\n"));
            assertTrue(read(AppCenterServiceUnitConfig.serviceUnitPath).contains(" start -c " + AppCenterServiceUnitConfig.configFilePath));

            // a later run keeps the app_path it finds and overwrites the other keys
            PathUtil.writeFile(AppCenterServiceUnitConfig.configFilePath, String.format("app_path=%s/apps\nserver_port=1\n", BASE));
            // Creates one app under the app_path written above, so a server that kept that path
            // lists demo.
            new File(BASE, "apps/demo").mkdirs();
            AppCenterServerImpl.isReady = false;
            Integer pid = server().getPID();
            start("on");
            assertTrue(waitUntil(30, () -> http("GET", APPS).equals("{\"apps\": [\"demo\"]}")));
            // A different PID shows the second start replaced the running process.
            assertNotEquals(pid, server().getPID());
            cfg = read(AppCenterServiceUnitConfig.configFilePath);
            // The kept app_path stays first, and server_port is rewritten from 1 to the configured
            // port.
            assertTrue(cfg, cfg.startsWith(String.format("app_path=%s/apps\nserver_port=%d\n", BASE, AppCenterServerGlobalProperty.APPCENTER_SERVER_PORT)));

            Integer running = server().getPID();
            server().restart();
            // The new process can come up after restart returns, so the check polls for a live
            // server with a changed PID.
            assertTrue(waitUntil(30, () -> server().isAlive() && !running.equals(server().getPID())));

            start("off");
            assertFalse(server().isAlive());
            if (AppCenterServiceUnitConfig.isSupportedArch()) {
                // Only a supported machine goes through the factory, which refuses the unknown
                // mode; the fallback in start would just stop the server.
                assertThrows(CloudRuntimeException.class, () -> start("On"));
            }
        } finally {
            AppCenterServerGlobalProperty.APPCENTER_SERVER_MODE = "off";
            server().stop();
        }
    }

    @Test
    public void preparationThatKeepsFailingEndsItsTask() throws Exception {
        try {
            // /dev/null is a file, so nothing can be created under it and preparation keeps
            // failing.
            AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH = "/dev/null/appcenter";
            AppCenterServerImpl.isReady = false;
            start("on");
            // Passing means the task gave up within 90 seconds rather than retrying without end.
            assertTrue(tasksDone(90));
            assertFalse(AppCenterServerImpl.isReady);
            assertFalse(server().isAlive());
        } finally {
            AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH = BASE;
            AppCenterServerGlobalProperty.APPCENTER_SERVER_MODE = "off";
        }
    }
}
