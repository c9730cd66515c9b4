/*
 * Runs an external command as a child process and captures its standard output lines into data and
 * its standard error lines into errors, each read on its own thread. A caller constructs it with
 * the command and optional extra environment variables, may set a directory and call logging, then
 * calls run() and reads the lists and exit code afterwards. Failures to start or wait are reported
 * through exit code 1 and a leading error line, not by throwing exceptions. The lists are never
 * cleared, so running the same instance twice appends to the earlier output.
 */
package io.evravo.cicd.semantic.versioning.commandline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ShellRunner is a class that is designed to run through a shell command
 * and return the error and data outputs from that command.
 */
public class ShellRunner implements Runnable {

    private static Logger LOGGER = LoggerFactory.getLogger(ShellRunner.class);
    private String[] command;
    private Map<String, String> environment;
    /**
     * These package-visible results are filled by run(); exitCode stays 0 until run() sets it.
     */
    List<String> data = new ArrayList<>();
    List<String> errors = new ArrayList<>();
    int exitCode;
    /**
     * When null, ProcessBuilder starts the child in the current process's working directory.
     */
    private File directory = null;
    private boolean logCalls = false;

    public ShellRunner(String ... command) {
        this(null, command);
    }

    public ShellRunner(Map<String, String> environment, String ... command) {
        // The array is cloned so later changes to the caller's array do not alter the command to
        // run.
        this.command = command.clone() ;
        this.environment = environment;

    }

    @Override
    public void run() {

        ProcessBuilder builder = new ProcessBuilder();
        builder.command(command);
        builder.directory(directory);
        if (environment!=null) {
            // The extra variables are added on top of the inherited environment, replacing only
            // the keys they share with it.
            Map<String, String> builderEnv = builder.environment();
            builderEnv.putAll(environment);
        }
        Process process = null;
        Thread dataStreamConsumer = null;
        Thread errorStreamConsumer = null;
        try {
            process = builder.start();
            // read output
            dataStreamConsumer = new Thread(
                    new StreamConsumer(process.getInputStream(), data::add));
            errorStreamConsumer = new Thread(
                    new StreamConsumer(process.getErrorStream(), errors::add));
            dataStreamConsumer.start();
            errorStreamConsumer.start();
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            // Start or wait failures are mapped to exit code 1, and the error text is put first; a
            // command line containing x-token-auth is replaced by a placeholder so its token is
            // not kept in errors.
            exitCode = 1;
            String commandLine = String.join(" ", command);
            errors.add(0,
                    String.format("%s: %s | running command: %s", e.getClass().getName(), e.getMessage(),
                            commandLine.contains("x-token-auth") ? "SECRET_TOKEN_HIDDEN" : commandLine));
        } finally {
            // cleanup and prevent memory leaks
            try {
                // Joining ensures every output line has been added before the lists are read; the
                // NullPointerException case covers a failed start, when no threads were created.
                dataStreamConsumer.join();
            } catch (NullPointerException | InterruptedException e) {
            }
            try {
                errorStreamConsumer.join();
            } catch (NullPointerException | InterruptedException e) {
            }
            try {
                // The NullPointerException case covers a start that failed before a Process
                // existed.
                process.destroy();
            } catch (NullPointerException e) {
            }
        }
        // A non-zero code is prepended, so exit code 2 gives errors such as ["exitCode=2", stderr
        // lines...]; after a failed start the list begins ["exitCode=1", "java.io.IOException:
        // ..."].
        if (exitCode != 0) {
            errors.add(0, "exitCode=" + exitCode);
        }
        // The command is masked the same way as in the error message before being logged with its
        // exit code and outputs.
        if (logCalls) {
            String commands = String.join(" ", command);
            commands = commands.contains("x-token-auth") ?  "SECRET_TOKEN_HIDDEN" : commands;
            LOGGER.info("Command:{}{}", System.lineSeparator(), commands);
            LOGGER.info("ExitCode:{}{}", System.lineSeparator(), exitCode);
            LOGGER.info("StdOut:{}{}", System.lineSeparator(), String.join(System.lineSeparator(), data));
            LOGGER.info("StdErr:{}{}", System.lineSeparator(), String.join(System.lineSeparator(), errors));
        }
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public String[] getCommand() {
        return command.clone();
    }

    /**
     * Returns the live list rather than a copy, so callers see and can change the runner's own
     * data.
     */
    public List<String> getData() {
        return data;
    }

    public List<String> getErrors() {
        return errors;
    }

    public int getExitCode() {
        return exitCode;
    }

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public void setLogCalls(boolean logCalls) {
        this.logCalls = logCalls;
    }
}
