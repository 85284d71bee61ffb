// Stands in for the platform's ShellUtils: runs a command through /bin/bash.
package org.fenlario.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenlario.header.exception.CloudRuntimeException;

public class ShellUtils {
    public static ShellResult runAndReturn(String cmd, boolean withSudo) {
        String command = withSudo ? "sudo " + cmd : cmd;
        File out = null;
        File err = null;
        try {
            // files rather than pipes, so a daemon the command leaves behind cannot hold the caller
            out = File.createTempFile("shell", ".out");
            err = File.createTempFile("shell", ".err");
            Process p = new ProcessBuilder("/bin/bash", "-c", command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(out).redirectError(err).start();
            int code = p.waitFor();
            return new ShellResult(command, code,
                    Files.readString(out.toPath(), StandardCharsets.UTF_8),
                    Files.readString(err.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            throw new CloudRuntimeException(String.format("unable to run [%s]: %s", command, e.getMessage()), e);
        } finally {
            if (out != null) {
                out.delete();
            }
            if (err != null) {
                err.delete();
            }
        }
    }

    public static String run(String cmd) {
        ShellResult res = runAndReturn(cmd, false);
        if (!res.isReturnCode(0)) {
            throw new CloudRuntimeException(res.getExecutionLog());
        }
        return res.getStdout();
    }
}
