/*
 * Checks that starting InfluxDB writes its service config and systemd unit and leaves both alone
 * on a repeat start. A change to the query-log property must make the next start rewrite the
 * config, and restart must bring up a new process. The config is deleted first so the first start
 * has to write it fresh. The finally block restores the property and stops the server, and the
 * server must be down afterwards.
 */
package org.fenlario.premium.externalservice.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.premium.externalservice.NodeTest;
import org.fenlario.utils.path.PathUtil;
import org.junit.Test;

public class InfluxDBTest extends NodeTest {
    @Test
    public void startRunsInfluxdThatAnswersUntilStopped() throws Exception {
        InfluxDB influx = context.getBean(InfluxDBFactory.class).getInfluxDB();
        File conf = new File(PathUtil.join(CoreGlobalProperty.DATA_DIR, "influxdb", "influxdb-service.conf"));
        File unit = new File(InfluxDBImpl.servicePath);
        try {
            conf.delete();
            influx.start();
            assertTrue(influx.isAlive());
            String content = read(conf.getPath());
            // The disabled settings appear in two forms, one commented out and two set to false.
            assertTrue(content, content.contains("# auth-enabled = false") && content.contains("\n  log-enabled = false")
                    && content.contains("\n  query-log-enabled = false"));
            // InfluxDB.memory.limit is above 128 KiB in this run
            assertTrue(read(unit.getPath()).contains("MemoryLimit=2147483648\n"));

            // Both modification times are summed into one value; the one-second pause lets a
            // rewrite land on a later timestamp.
            long written = conf.lastModified() + unit.lastModified();
            Thread.sleep(1000);
            influx.start();
            assertTrue(influx.isAlive());
            assertEquals(written, conf.lastModified() + unit.lastModified());

            InfluxDBServiceGlobalProperty.ENABLE_QUERY_LOG = "true";
            // A start after the property change must rewrite the config.
            influx.start();
            assertTrue(read(conf.getPath()).contains("# query-log-enabled = true"));

            Integer pid = ((InfluxDBImpl) influx).getPID();
            influx.restart();
            // Restart can return before the new process is up, so this polls for a changed PID.
            assertTrue(waitUntil(60, () -> influx.isAlive() && !pid.equals(((InfluxDBImpl) influx).getPID())));
        } finally {
            InfluxDBServiceGlobalProperty.ENABLE_QUERY_LOG = "false";
            influx.stop();
        }
        assertFalse(influx.isAlive());
    }
}
