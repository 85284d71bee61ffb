// Stands in for the platform's ProcessFinder: finds a running process by its command line.
package org.fenlario.core.externalservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

public class ProcessFinder {
    public Integer findByCommandLineKeywords(String... keywords) {
        long self = ProcessHandle.current().pid();
        try (Stream<Path> procs = Files.list(Paths.get("/proc"))) {
            return procs.map(p -> p.getFileName().toString())
                    .filter(name -> name.matches("\\d+") && Long.parseLong(name) != self)
                    .map(Integer::valueOf)
                    .sorted()
                    .filter(pid -> matches(pid, keywords))
                    .findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private boolean matches(int pid, String[] keywords) {
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc", String.valueOf(pid), "stat")), StandardCharsets.UTF_8);
            // a zombie has ended already
            if (stat.substring(stat.lastIndexOf(')') + 2).startsWith("Z")) {
                return false;
            }
            String cmdline = new String(Files.readAllBytes(Paths.get("/proc", String.valueOf(pid), "cmdline")), StandardCharsets.UTF_8)
                    .replace('\0', ' ');
            return Arrays.stream(keywords).allMatch(cmdline::contains);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
