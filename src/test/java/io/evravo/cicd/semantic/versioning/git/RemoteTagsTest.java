/*
 * Pushes tags from a local repository to a bare one. The command line then reads them with -r over
 * ls-remote and removes them with -C. Each test gets its own temporary folder, so the bare
 * repository starts empty.
 */
package io.evravo.cicd.semantic.versioning.git;

import static io.evravo.cicd.semantic.versioning.TestSupport.git;
import static io.evravo.cicd.semantic.versioning.TestSupport.json;
import static io.evravo.cicd.semantic.versioning.TestSupport.repository;
import static io.evravo.cicd.semantic.versioning.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and cleaning the tags of a bare repository that stands in for the remote.
 */
class RemoteTagsTest {

	@TempDir
	Path directory;

	private Path remote() throws Exception {
		Path remote = Files.createDirectory(directory.resolve("remote.git"));
		git(remote, "init", "-q", "--bare", "-b", "master");
		return remote;
	}

	private List<String> remoteTags(Path remote) throws Exception {
		// git tag lists the bare repository's tags in name order, one a line.
		return git(remote, "tag").lines().toList();
	}

	@Test
	void lsRemoteReadsEachRemoteTagOnce() throws Exception {
		Path remote = remote();
		Path local = repository(Files.createDirectory(directory.resolve("local")), "1.0.1");
		// The remote gets a lightweight 1.0.1 and an annotated 1.0.0. Deleting 1.0.1 locally
		// leaves it only on the remote, so 1.0.2 can come only from remote tags, and the annotated
		// tag's ^{} line must not count twice.
		git(local, "tag", "-a", "1.0.0", "-m", "annotated");
		git(local, "push", "-q", remote.toString(), "master", "--tags");
		git(local, "tag", "-d", "1.0.1");

		assertEquals("1.0.2", json("-w", local.toString(), "-r", remote.toString(), "json").get("buildInfo").get("buildVersion").asText());
		// A remote path that doesn't exist turns into git's own error in the JSON errors.
		String error = json("-w", local.toString(), "-r", directory.resolve("missing.git").toString(), "json").get("errors").get(0).asText();
		assertTrue(error.contains("does not appear to be a git repository"), error);
	}

	@Test
	void cleaningKeepsReleasesAndTheLastBuildOfEachDeletedBranch() throws Exception {
		Path remote = remote();
		Path local = repository(Files.createDirectory(directory.resolve("local")), "1.0.0", "1.0.1",
				"1.0.2-feature-a.1", "1.0.2-feature-a.2", "1.0.2-feature-a.3", "1.0.2-feature-b.1", "1.0.2-feature-b.2");
		git(local, "remote", "add", "origin", remote.toString());
		git(local, "push", "-q", "origin", "master", "master:feature/a", "master:feature/b", "--tags");
		// Deleting feature/a on the remote makes its builds cleanable. Only its last build, .3, is
		// kept; feature/b still exists, so all of its builds stay.
		git(local, "push", "-q", "origin", "--delete", "feature/a");
		List<String> kept = List.of("1.0.0", "1.0.1", "1.0.2-feature-a.3", "1.0.2-feature-b.1", "1.0.2-feature-b.2");

		assertEquals(0, run("-w", local.toString(), "-C").exitCode());
		assertEquals(kept, remoteTags(remote));
		// Cleaning again with -r naming the remote finds nothing more to delete, and the tags stay
		// the same.
		assertEquals(0, run("-w", local.toString(), "-C", "-r", remote.toString()).exitCode());
		assertEquals(kept, remoteTags(remote));
	}
}
