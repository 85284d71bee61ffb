/*
 * Represents a Prometheus server known only by its base URL. The constructor checks the URL and
 * stores it in the inherited baseUrl field. Operations tied to a locally managed process throw
 * UnsupportedOperationException, so callers must not drive a start, stop or health-check lifecycle
 * through this type. Series deletion is skipped and reported as successful.
 */
package org.fenlario.premium.externalservice.prometheus;

import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Configurable;
import org.fenlario.header.core.external.service.ExternalServiceCapabilities;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

/**
 * Prometheus reached by URL only; operations that manage a local
 * Prometheus process are unsupported.
 */
@Configurable(autowire = Autowire.BY_TYPE)
public class RemotePrometheus extends AbstractPrometheusImpl {

    private static final CLogger logger = Utils.getLogger(RemotePrometheus.class);

    public RemotePrometheus(String url) {
        // Rejects null and "" before parsing, so these fail with a clearer message than a parse
        // error would give.
        if (Strings.isNullOrEmpty(url)) {
            throw new IllegalArgumentException("url cannot be null or empty");
        }

        try {
            // The URL object is discarded; building it only proves the string parses. For example,
            // "localhost:9090" has no known scheme, so it fails and is rethrown as
            // IllegalArgumentException.
            new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("invalid url format %s", url));
        }

        // Stored exactly as given, with no trailing-slash or other normalization.
        this.baseUrl = url;
    }

    @Override
    protected String[] getCommandLineKeywords() {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    public String getName() {
        return "remote-prometheus-service";
    }

    public ExternalServiceCapabilities getExternalServiceCapabilities() {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    protected void prometheusUpChecker(boolean abortStartUp) {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    protected void setupParameters() {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    protected void systemctl() {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    protected void systemctl(String ctl) {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    public void ctlstop() {
        throw new UnsupportedOperationException("Remote Prometheus does not support this operation");
    }

    @Override
    public boolean apiDelete(List<String> matches) {
        logger.debug("Remote Prometheus does not support this operation");
        // Logs at debug level and returns true without contacting the server, so callers see the
        // deletion as done.
        return true;
    }
}
