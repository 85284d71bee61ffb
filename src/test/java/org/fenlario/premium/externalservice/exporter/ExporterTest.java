/*
 * Checks the exporters the boot starts. Each must be alive and serve a given metric over HTTP. A
 * start or reload of a running exporter must keep its process and leave its unit file untouched.
 * Restart must bring up a new process, and after a stop a start must bring it back. check holds
 * the steps shared by both exporters and always stops the exporter at the end.
 */
package org.fenlario.premium.externalservice.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Supplier;

import org.fenlario.core.externalservice.AbstractLocalExternalSystemdService;
import org.fenlario.core.externalservice.ExternalService;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.premium.externalservice.NodeTest;
import org.junit.Test;

public class ExporterTest extends NodeTest {
    /**
     * name and supplier find the manager's service; unit is the systemd unit file whose
     * modification time is compared; metrics is the URL whose body must contain metric.
     */
    private static void check(String name, Supplier<ExternalService> supplier, String unit, String metrics, String metric) throws Exception {
        AbstractLocalExternalSystemdService exporter = (AbstractLocalExternalSystemdService)
                context.getBean(ExternalServiceManager.class).getService(name, supplier);
        try {
            // started by the boot
            assertTrue(exporter.isAlive());
            // The metrics endpoint can lag behind the process, so it is polled.
            assertTrue(waitUntil(10, () -> http("GET", metrics).contains(metric)));

            // a running exporter is left alone
            Integer pid = exporter.getPID();
            // The modification time taken before start and reload must be unchanged afterwards,
            // which shows neither call rewrote the unit.
            long written = new File(unit).lastModified();
            exporter.start();
            exporter.reload();
            assertEquals(pid, exporter.getPID());
            assertEquals(written, new File(unit).lastModified());

            exporter.restart();
            // Restart can return before the new process is up, so this waits for a live exporter
            // with a PID different from the old one.
            assertTrue(waitUntil(10, () -> exporter.isAlive() && !pid.equals(exporter.getPID())));

            exporter.stop();
            assertTrue(waitUntil(10, () -> !exporter.isAlive()));
            exporter.start();
            assertTrue(exporter.isAlive());
        } finally {
            // Runs even when an assertion fails, so the exporter is always left stopped.
            exporter.stop();
        }
    }

    @Test
    public void zsExporterRunsAndServesMetrics() throws Exception {
        check(new ZSExporterServerImpl().getName(), ZSExporterServerImpl::new, "/lib/systemd/system/zstack_service_exporter.service",
                "http://127.0.0.1:9112/metrics", "zstack_service_up{service=\"marketplace-server\"} ");
    }

    @Test
    public void processExporterRunsAndServesMetrics() throws Exception {
        check(new ProcessExporterServerImpl().getName(), ProcessExporterServerImpl::new, "/lib/systemd/system/process_exporter.service",
                "http://127.0.0.1:9256/metrics", "namedprocess_namegroup_num_procs{groupname=\"java\"}");
    }
}
