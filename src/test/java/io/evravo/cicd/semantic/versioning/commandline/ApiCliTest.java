/*
 * Runs the command line as its main method does and reads each output form: JSON, XML, key_value,
 * the env file and the version list. It also checks artifact names, usage and exit codes, and the
 * starter files. Most tests share one repository made before all tests. Tests that need a detached
 * HEAD, no git or starter files build their own in separate temporary folders, so the shared tags
 * and branch stay as made.
 */
package io.evravo.cicd.semantic.versioning.commandline;

import static io.evravo.cicd.semantic.versioning.TestSupport.git;
import static io.evravo.cicd.semantic.versioning.TestSupport.json;
import static io.evravo.cicd.semantic.versioning.TestSupport.repository;
import static io.evravo.cicd.semantic.versioning.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.evravo.cicd.semantic.versioning.TestSupport.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The outputs of the command line, in one repository on master tagged 1.0.0, 1.0.1 and two builds of feature/x.
 */
class ApiCliTest {

	/**
	 * Static, so JUnit makes one folder for the whole class, and the repository in it is built
	 * once.
	 */
	@TempDir
	static Path directory;
	static String workingDirectory;

	@BeforeAll
	static void makeRepository() throws Exception {
		workingDirectory = repository(directory, "1.0.0", "1.0.1", "1.0.2-feature-x.1", "1.0.2-feature-x.2").toString();
	}

	@Test
	void jsonGivesTheNextRelease() throws Exception {
		JsonNode result = json("-w", workingDirectory, "json", "-P");
		JsonNode buildInfo = result.get("buildInfo");
		assertEquals("master", buildInfo.get("branch").asText());
		assertEquals("MASTER", buildInfo.get("branchType").asText());
		// On master the last release is 1.0.1, so the next version is 1.0.2; the feature/x builds
		// don't count as releases.
		assertEquals("1.0.1", buildInfo.get("lastReleaseVersion").asText());
		assertEquals("1.0.2", buildInfo.get("buildVersion").asText());
		assertEquals("1", buildInfo.get("buildNumber").asText());
		assertEquals(0, result.get("errors").size());
		assertEquals(workingDirectory, result.get("config").get("workingDirectory").asText());
		assertEquals("release", result.get("config").get("releaseBranchName").asText());
		assertTrue(result.get("apiVersion").asText().matches("\\d+\\.\\d+\\.\\d+.*"));
	}

	@Test
	void folderWithoutGitStillPrintsJsonWithTheErrors(@TempDir Path empty) throws Exception {
		// A folder without git still gives JSON. It carries two errors: first git's own message,
		// then the missing branch that follows from it.
		JsonNode errors = json("-w", empty.toString(), "json").get("errors");
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).asText().contains("not a git repository"));
		assertTrue(errors.get(1).asText().contains("A branch name must be specified"));
	}

	@Test
	void detachedHeadIsOnNoBranch(@TempDir Path detached) throws Exception {
		// After --detach, git rev-parse answers HEAD, which the branch reader turns into no
		// branch, so JSON gets null and an error.
		git(repository(detached, "1.0.0"), "checkout", "-q", "--detach");
		JsonNode result = json("-w", detached.toString(), "json");
		assertTrue(result.get("buildInfo").get("branch").isNull());
		assertTrue(result.get("errors").get(0).asText().contains("A branch name must be specified"));
	}

	@Test
	void xmlHoldsTheDataUnderSemanticVersioning() {
		String xml = run("-w", workingDirectory, "xml").out();
		assertTrue(xml.startsWith("<semanticVersioning>"));
		assertTrue(xml.contains("<buildVersion>1.0.2</buildVersion>"));
	}

	@Test
	void keyValueJoinsNestedKeys() {
		// key_value flattens nested keys by joining them with '_', as in buildInfo_buildVersion.
		assertTrue(run("-w", workingDirectory, "key_value").out().lines().anyMatch("buildInfo_buildVersion=1.0.2"::equals));
	}

	@Test
	void envFileIsWrittenAndOverwritten() throws Exception {
		Path envFile = directory.resolve("build_info_env.sh");
		Files.writeString(envFile, "old");
		// env_file prints nothing and writes build_info_env.sh into the working folder, replacing
		// the old content and leaving config values out.
		assertEquals("", run("-w", workingDirectory, "env_file").out());
		String data = Files.readString(envFile);
		assertTrue(data.contains("export BUILD_INFO_BUILD_VERSION=\"1.0.2\""));
		assertTrue(!data.contains("old") && !data.contains("CONFIG"));
		// A branch name holding quotes, $ and backticks must come out backslash-escaped inside the
		// double quotes, so sourcing the file neither expands nor runs them.
		run("-w", workingDirectory, "-b", "fix-\"quotes\"-$HOME-`id`", "env_file");
		assertTrue(Files.readString(envFile).contains("export BUILD_INFO_BRANCH=\"fix-\\\"quotes\\\"-\\$HOME-\\`id\\`\""));
	}

	@Test
	void versionListIsSortedFilteredAndHoldsTheBuildVersion() {
		// RELEASE gives the sorted releases plus this build's 1.0.2. SNAPSHOT on feature/x gives
		// that branch's builds plus the next one, build 3.
		assertEquals(List.of("1.0.0", "1.0.1", "1.0.2"), run("-w", workingDirectory, "version_list", "-f", "RELEASE").out().lines().toList());
		assertEquals(List.of("1.0.2-feature-x.1", "1.0.2-feature-x.2", "1.0.2-feature-x.3"),
				run("-w", workingDirectory, "-b", "feature/x", "version_list", "-f", "SNAPSHOT").out().lines().toList());
	}

	@Test
	void artifactNamesNeedAName() throws Exception {
		// -a names the artifact and each -t adds a type; each entry is name-version.extension.
		JsonNode artifacts = json("-w", workingDirectory, "-a", "app", "-t", "JAR", "-t", "TGZ", "json").get("buildInfo").get("buildArtifacts");
		assertEquals("app-1.0.2.jar", artifacts.get("JAR").asText());
		assertEquals("app-1.0.2.tgz", artifacts.get("TGZ").asText());
		// Asking for a type without -a gives an error about the artifact name instead of artifact
		// entries.
		assertTrue(json("-w", workingDirectory, "-t", "JAR", "json").get("errors").get(0).asText().contains("artifact name"));
	}

	@Test
	void withoutReturnTypeTheUsageAndExitCodeOne() {
		// With no return type, usage goes to stderr with exit code 1; -h prints it to stdout with
		// exit code 0.
		Result noReturnType = run("-w", workingDirectory);
		assertEquals(1, noReturnType.exitCode());
		assertTrue(noReturnType.err().contains("Usage: semantic-versioning"));
		Result help = run("-h");
		assertEquals(0, help.exitCode());
		assertTrue(help.out().contains("Usage: semantic-versioning"));
	}

	@Test
	void starterFilesAreWrittenOnceAndThePropertiesFileIsReadBack(@TempDir Path empty) throws Exception {
		String working = repository(empty, "1.0.0").toString();
		// -e writes semantic_versioning_env.sh. Settings that change from build to build, such as
		// MAJOR_VERSION with its default -1, are written commented out.
		assertEquals(0, run("-w", working, "-e").exitCode());
		Path envFile = empty.resolve("semantic_versioning_env.sh");
		String envData = Files.readString(envFile);
		assertTrue(envData.contains("export RELEASE_BRANCH_NAME=\"release\""));
		assertTrue(envData.contains("# export MAJOR_VERSION=\"-1\""));
		// A second -e refuses to overwrite, and the file keeps its first content.
		assertTrue(run("-w", working, "-e").err().contains("semantic_versioning_env.sh already exists"));
		assertEquals(envData, Files.readString(envFile));

		// -g writes semantic-versioning.properties; the test fills in three keys and reads the
		// file back with -p.
		assertEquals(0, run("-w", working, "-g").exitCode());
		Path propertiesFile = empty.resolve("semantic-versioning.properties");
		Files.writeString(propertiesFile, Files.readString(propertiesFile)
				.replace("semantic.versioning.release.branch.name=release", "semantic.versioning.release.branch.name=develop")
				.replace("semantic.versioning.artifact.name=", "semantic.versioning.artifact.name=app")
				.replace("semantic.versioning.artifact.types=", "semantic.versioning.artifact.types=JAR"));
		try {
			// With the release branch name set to develop, branch develop is a release branch. Its
			// first build after 1.0.0 is 1.0.1-develop.1, and the artifact name follows from the
			// file's name and type.
			JsonNode result = json("-w", working, "-b", "develop", "-p", propertiesFile.toString(), "json");
			assertEquals("develop", result.get("config").get("releaseBranchName").asText());
			assertEquals("RELEASE", result.get("buildInfo").get("branchType").asText());
			assertEquals("app-1.0.1-develop.1.jar", result.get("buildInfo").get("buildArtifacts").get("JAR").asText());
		} finally {
			// Cleared so later tests in the same JVM don't read the file given with -p.
			System.clearProperty("semantic.versioning.properties.file");
		}
	}
}
