// Stands in for the platform's PathUtil.
package org.fenlario.utils.path;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.fenlario.header.exception.CloudRuntimeException;

public class PathUtil {
    public static String join(String first, String... more) {
        return Paths.get(first, more).toString();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static File findFileOnClassPath(String path) {
        URL url = PathUtil.class.getClassLoader().getResource(path);
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static File findFileOnClassPath(String path, boolean exceptionOnNotFound) {
        File f = findFileOnClassPath(path);
        if (f == null && exceptionOnNotFound) {
            throw new CloudRuntimeException(String.format("cannot find %s on classpath", path));
        }
        return f;
    }

    public static void setFilePosixPermissions(String path, String perms) {
        try {
            Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(perms));
        } catch (IOException e) {
            throw new CloudRuntimeException(String.format("unable to set permissions of %s: %s", path, e.getMessage()), e);
        }
    }

    public static void writeFile(String path, String content) throws IOException {
        Path p = Paths.get(path);
        if (p.getParent() != null) {
            Files.createDirectories(p.getParent());
        }
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
    }
}
