/*
 * Gives test classes one booted node, shared through the static context, plus helpers that poll a
 * check, read a file and send an HTTP request. JUnit runs bootOnce once before each test class,
 * and it boots only while context is still null, so every class in the same JVM reuses the first
 * boot. A test can call boot itself to boot again, which replaces context. tasksDone reaches the
 * ThreadFacade's private pool by reflection and polls it until no thread is busy, which is how
 * boot waits for the work it submitted.
 */
package org.fenlario.premium.externalservice;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.fenlario.core.ManagementNode;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.utils.TimeUtils;
import org.junit.BeforeClass;
import org.springframework.context.ApplicationContext;

/**
 * Boots the node once for all tests, as the platform does, against what stubs/install set up.
 */
public abstract class NodeTest {
    /**
     * Static, so it outlives a single test class; null until the first boot. tasksDone and every
     * subclass lookup need it set.
     */
    protected static ApplicationContext context;

    @BeforeClass
    public static void bootOnce() throws Exception {
        if (context == null) {
            boot();
        }
    }

    /**
     * Boots a node and waits until the tasks the boot submitted (the ready-time starts) are done.
     */
    protected static ApplicationContext boot() throws Exception {
        context = ManagementNode.boot();
        assertTrue(tasksDone(120));
        return context;
    }

    /**
     * Waits until no task submitted to the thread pool is running.
     */
    protected static boolean tasksDone(long seconds) throws Exception {
        // The field is private, so it is read by reflection; if ThreadFacade has no field named
        // pool, this throws NoSuchFieldException and the caller fails.
        Field f = ThreadFacade.class.getDeclaredField("pool");
        f.setAccessible(true);
        // Cast to ThreadPoolExecutor because getActiveCount is declared there; a pool of another
        // type gives ClassCastException.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) (ExecutorService) f.get(context.getBean(ThreadFacade.class));
        // An active count of zero also holds before freshly submitted tasks have begun, so the
        // pause gives them time to start.
        Thread.sleep(500);
        // getActiveCount counts only threads running a task, not queued tasks, and is an
        // approximate figure.
        return waitUntil(seconds, () -> pool.getActiveCount() == 0);
    }

    protected static boolean waitUntil(long seconds, Callable<Boolean> check) {
        // Converts the limit to milliseconds for the util, e.g. 30 seconds become 30000, and runs
        // the check every 200 ms.
        return TimeUtils.loopExecuteUntilTimeoutIgnoreException(seconds * 1000, 200, TimeUnit.MILLISECONDS, check);
    }

    protected static String read(String path) throws IOException {
        // Decodes the bytes with the platform's default charset.
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    protected static String http(String method, String url) throws Exception {
        // Sends an empty body whatever the method, with a 10-second limit; only the body is
        // returned and the status code is never checked.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(java.time.Duration.ofSeconds(10))
                .method(method, HttpRequest.BodyPublishers.ofString("")).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
    }
}
