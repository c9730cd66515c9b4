/*
 * Runs git in a given folder with a fixed identity, builds a one-commit repository carrying tags,
 * and runs the command line with System.out and System.err swapped for buffers. run returns the
 * exit code and both captured texts, and restores the real streams in a finally block even when
 * the command throws. The swap touches global streams, so calls to run must not overlap.
 */
package io.evravo.cicd.semantic.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.evravo.cicd.semantic.versioning.commandline.ApiCli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * Makes git repositories in temporary folders and runs the command line the way its main method does.
 */
public final class TestSupport {

	public record Result(int exitCode, String out, String err) {
	}

	private TestSupport() {
	}

	public static String git(Path directory, String... arguments) throws IOException, InterruptedException {
		// Passing the identity with -c lets commits and tags work on a machine where git has no
		// user configured.
		List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=test", "-c", "user.email=test@localhost"));
		command.addAll(List.of(arguments));
		Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe can't stall the process;
		// because stderr is merged in, a failing command's message becomes the assertion text.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/** A repository on branch master with one commit and the given tags. */
	public static Path repository(Path directory, String... tags) throws IOException, InterruptedException {
		// -b master fixes the branch name whatever git's configured default is.
		git(directory, "init", "-q", "-b", "master");
		// A tag needs a commit to point at, hence the empty one.
		git(directory, "commit", "-q", "--allow-empty", "-m", "init");
		for (String tag : tags) {
			git(directory, "tag", tag);
		}
		return directory;
	}

	public static Result run(String... arguments) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBuffer, true));
		System.setErr(new PrintStream(errBuffer, true));
		try {
			int exitCode = new CommandLine(new ApiCli()).setCaseInsensitiveEnumValuesAllowed(true).execute(arguments);
			return new Result(exitCode, outBuffer.toString(), errBuffer.toString());
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	public static JsonNode json(String... arguments) throws IOException {
		// Only standard output is parsed; anything printed on stderr is ignored here.
		return new ObjectMapper().readTree(run(arguments).out());
	}
}
