// Stands in for the platform's Bash: a block of shell steps run through /bin/bash.
package org.fenlario.utils;

import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.utils.logging.CLogger;

public abstract class Bash {
    private static final CLogger logger = Utils.getLogger(Bash.class);

    private boolean errorOnFailure;
    private ShellResult last;

    protected abstract void scripts();

    protected void setE() {
        errorOnFailure = true;
    }

    protected void unsetE() {
        errorOnFailure = false;
    }

    protected int run(String fmt, Object... args) {
        return run(String.format(fmt, args), errorOnFailure, null);
    }

    protected int sudoRun(String fmt, Object... args) {
        return run("sudo " + String.format(fmt, args), errorOnFailure, null);
    }

    protected int run(String cmd, boolean errorOnFailure, String workDir) {
        String command = workDir == null ? cmd : String.format("cd %s && %s", workDir, cmd);
        last = ShellUtils.runAndReturn(command, false);
        logger.debug(last.getExecutionLog());
        if (errorOnFailure && !last.isReturnCode(0)) {
            throw new CloudRuntimeException(String.format("shell command failed, %s", last.getExecutionLog()));
        }
        return last.getRetCode();
    }

    public void execute() {
        try {
            scripts();
        } catch (RuntimeException e) {
            if (last == null || (e.getMessage() != null && e.getMessage().contains(last.getExecutionLog()))) {
                throw e instanceof CloudRuntimeException ? e : new CloudRuntimeException(e.getMessage(), e);
            }
            throw new CloudRuntimeException(String.format("%s, last %s", e.getMessage(), last.getExecutionLog()), e);
        }
    }
}
