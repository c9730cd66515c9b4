/*
 * Prepends "git" to the arguments, runs the command through ShellRunner in the configured working
 * directory, and returns the runner once run has been called, so callers can read its exit code,
 * output and errors.
 */
package io.evravo.cicd.semantic.versioning.git;

import io.evravo.cicd.semantic.versioning.commandline.ShellRunner;
import io.evravo.cicd.semantic.versioning.config.Configuration;

import java.io.File;
import java.util.stream.Stream;

/**
 * Runs git through ShellRunner in the configured working directory.
 */
class GitRunner {

	private GitRunner() {
	}

	static ShellRunner run(Configuration config, String... arguments) {
		ShellRunner runner = new ShellRunner(Stream.concat(Stream.of("git"), Stream.of(arguments)).toArray(String[]::new));
		// The directory is read on every call, so a later setWorkingDirectory applies to the next
		// command.
		runner.setDirectory(new File(config.getWorkingDirectory()));
		runner.run();
		return runner;
	}
}
