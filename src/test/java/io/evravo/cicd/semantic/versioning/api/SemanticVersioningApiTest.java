/*
 * Builds the Java API from a configMap, a properties file and system properties, and hands it a
 * fixed git response instead of running git. The tests check the versions, artifact name, JSON and
 * field lookup the API gives, the order in which the sources of a setting win, and the errors for
 * bad input. Two tests set system properties that the after-each step clears, so no test sees
 * another's settings.
 */
package io.evravo.cicd.semantic.versioning.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatter;
import io.evravo.cicd.semantic.versioning.versions.VersionUtilities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java API as the README shows it, and the sources of the settings; none of these runs git.
 */
class SemanticVersioningApiTest {

	@AfterEach
	void clearSystemProperties() {
		System.clearProperty("semantic.versioning.properties.file");
		System.clearProperty("semantic.versioning.minor.version");
		System.clearProperty("semantic.versioning.release.branch.name");
	}

	@Test
	void javaApiWithoutGit() throws Exception {
		SemanticVersioningApi api = new SemanticVersioningApiBuilder()
				.setConfigMap(Map.of("BRANCH", "hotfix", "MAJOR_VERSION", "1", "RELEASE_BRANCH_NAME", "hotfix", "ARTIFACT_NAME", "app"))
				.build();
		// Two tags, one a line, read as command-line output; both are releases, so the last
		// release is 1.1.0.
		api.setGitResponse("commandline", "1.0.0\n1.1.0\n");
		api.calculateVersions();
		// The branch hotfix is also named as the release branch, so it is RELEASE, and its build
		// takes the patch after 1.1.0 with build number 1: 1.1.1-hotfix.1.
		assertEquals("1.1.1-hotfix.1", api.getBuildInfo().getBuildVersion());
		assertEquals(BranchTypes.RELEASE, api.getBuildInfo().getBranchType());
		VersionFormatter formatter = api.getVersionFormatter();
		assertEquals(List.of("1.0.0", "1.1.0"), VersionUtilities.convertVersionInfoListToStringList(api.getVersionList(BranchTypes.MASTER), formatter));
		assertEquals(List.of("1.1.1-hotfix.1"), VersionUtilities.convertVersionInfoListToStringList(api.getVersionList(BranchTypes.RELEASE), formatter));
		// The artifact name joins name, build version and the type's extension:
		// app-1.1.1-hotfix.1.war.
		assertEquals("app-1.1.1-hotfix.1.war", api.getArtifactName(ArtifactTypes.WAR));
		assertTrue(api.getJson(true, new ArrayList<>()).contains("\"buildVersion\" : \"1.1.1-hotfix.1\""));
		// An unknown field name throws, and the message names majorVersion.
		RuntimeException error = assertThrows(RuntimeException.class, () -> new BuildInfoBuilder().getFieldDescriptor("nope"));
		assertTrue(error.getMessage().contains("majorVersion"));
	}

	@Test
	void propertiesFileThenSystemPropertiesThenConfigMapThenInstanceValues(@TempDir Path directory) throws Exception {
		// Each setting comes from a different mix of sources: the build number only from the file,
		// the minor version from the file and a system property, and the release branch name from
		// the file, a system property and the configMap.
		Path propertiesFile = Files.writeString(directory.resolve("semantic-versioning.properties"),
				"semantic.versioning.build.number=9\nsemantic.versioning.minor.version=1\nsemantic.versioning.release.branch.name=a\n");
		System.setProperty("semantic.versioning.properties.file", propertiesFile.toString());
		System.setProperty("semantic.versioning.minor.version", "2");
		System.setProperty("semantic.versioning.release.branch.name", "b");
		Map<String, Object> configMap = Map.of("BRANCH", "c", "RELEASE_BRANCH_NAME", "c", "MAJOR_VERSION", "3");
		SemanticVersioningApi api = new SemanticVersioningApiBuilder().setConfigMap(configMap).build();
		BuildInfo buildInfo = api.getBuildInfo();
		// Expected winners: the file's 9 for the build number, the system property's 2 over the
		// file's 1 for the minor version, and the configMap's 3 for the major version. For the
		// release branch name, the configMap's c beats b and a, so branch c is RELEASE.
		assertEquals(9, buildInfo.getBuildNumber());
		assertEquals(2, buildInfo.getMinorVersion());
		assertEquals(3, buildInfo.getMajorVersion());
		assertEquals("c", api.getConfig().getReleaseBranchName());
		assertEquals(BranchTypes.RELEASE, buildInfo.getBranchType());
		// A value set on the builder itself wins over the configMap's 3.
		assertEquals(4, new BuildInfoBuilder(api.getConfig()).setConfigMap(configMap).setMajorVersion(4).build().getMajorVersion());
	}

	@Test
	void badValuesAreReported() {
		// A major version that isn't a number makes build throw with this fixed message.
		SemanticVersioningException badNumber = assertThrows(SemanticVersioningException.class,
				() -> new SemanticVersioningApiBuilder().setConfigMap(Map.of("BRANCH", "a", "MAJOR_VERSION", "abc")).build());
		assertEquals("Unable to load the buildInfo from the configMap", badNumber.getMessage());
		// A properties file path that doesn't exist also makes build throw; the after-each step
		// clears this property again.
		System.setProperty("semantic.versioning.properties.file", "/missing/semantic-versioning.properties");
		assertThrows(SemanticVersioningException.class, () -> new SemanticVersioningApiBuilder().build());
	}
}
