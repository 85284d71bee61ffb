// Stands in for the platform's ShellResult: the outcome of one shell command.
package org.fenlario.utils;

public class ShellResult {
    private final String command;
    private final int retCode;
    private final String stdout;
    private final String stderr;

    public ShellResult(String command, int retCode, String stdout, String stderr) {
        this.command = command;
        this.retCode = retCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getStdout() {
        return stdout;
    }

    public boolean isReturnCode(int code) {
        return retCode == code;
    }

    public String getExecutionLog() {
        return String.format("command: %s, exit code: %d, stdout: %s, stderr: %s", command, retCode, stdout, stderr);
    }
}
