/*
 * Parses version strings, sorts them, and works out the next version from the last version, the
 * last release and a BuildInfo, with no git and an empty configMap. next marks every branch
 * FEATURE and hands the tags over in the order given. The expected strings show how major, minor
 * and build number interact with the tags.
 */
package io.evravo.cicd.semantic.versioning.versions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.evravo.cicd.semantic.versioning.api.BuildInfo;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.exceptions.BadVersionStringException;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatter;
import io.evravo.cicd.semantic.versioning.parsers.GitLsRemoteResponseParser;
import io.evravo.cicd.semantic.versioning.parsers.VersionParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The version grammar, the order of versions and the rules that give the next version.
 */
class VersionRulesTest {

	private final Configuration config;
	private final VersionParser parser;
	private final VersionFormatter formatter = new VersionFormatter(null);

	VersionRulesTest() throws Exception {
		// An empty configMap leaves every setting at its default, the release branch name
		// included.
		config = new Configuration(Map.of());
		parser = new VersionParser(config);
	}

	private String next(String branch, int major, int minor, double buildNumber, String... tags) throws Exception {
		BuildInfo buildInfo = new BuildInfo();
		buildInfo.setBranch(branch);
		buildInfo.setBranchType(BranchTypes.FEATURE);
		buildInfo.setMajorVersion(major);
		buildInfo.setMinorVersion(minor);
		buildInfo.setBuildNumber(buildNumber);
		List<VersionInfo> versions = new ArrayList<>();
		for (String tag : tags) {
			versions.add(parser.parse(tag));
		}
		return formatter.format(VersionUtilities.getNextVersion(VersionUtilities.getLastVersion(versions, buildInfo, config),
				VersionUtilities.getLastRelease(versions, buildInfo, config), buildInfo, config));
	}

	@Test
	void nextVersion() throws Exception {
		// With no tags the result is 0.0.0. Major and minor of 0 follow the tags: the patch after
		// release 1.0.1 is 1.0.2, and 1.0.2-feature-x.4 is no release. A higher major or minor
		// resets the lower parts: 2.0.0 and 1.1.0.
		assertEquals("0.0.0", next("master", 0, 0, 1));
		assertEquals("1.0.2", next("master", 0, 0, 1, "1.0.1", "1.0.0", "1.0.2-feature-x.4"));
		assertEquals("2.0.0", next("master", 2, 0, 1, "1.0.1"));
		assertEquals("1.1.0", next("master", 1, 1, 1, "1.0.1"));
		assertEquals("1.0.2", next("master", 1, 0, 1, "1.0.1"));
		// On feature/x a build takes the next release's numbers, the branch name and a counter.
		// The counter is the larger of the given build number and one past that branch's last
		// build: 5 after x.4 with feature-y ignored, 7 when 7 is given. A new minor starts again
		// at .1.
		assertEquals("1.0.2-feature-x.1", next("feature/x", 0, 0, 1, "1.0.1"));
		assertEquals("1.0.2-feature-x.5", next("feature/x", 0, 0, 1, "1.0.1", "1.0.2-feature-x.4", "1.0.2-feature-y.9"));
		assertEquals("1.0.2-feature-x.7", next("feature/x", 0, 0, 7, "1.0.1", "1.0.2-feature-x.4"));
		assertEquals("1.1.0-feature-x.1", next("feature/x", 1, 1, 1, "1.0.1", "1.0.2-feature-x.4"));
	}

	@Test
	void releaseSortsAboveTheBuildsOfItsNumbers() throws Exception {
		// Number parts compare as numbers, so 10 sorts after 9 and after 2, and a release sorts
		// after the builds carrying its numbers.
		List<VersionInfo> versions = List.of(parser.parse("1.0.2"), parser.parse("1.0.2-a.10"), parser.parse("1.0.10"), parser.parse("1.0.2-a.9"));
		assertEquals(List.of("1.0.2-a.9", "1.0.2-a.10", "1.0.2", "1.0.10"),
				VersionUtilities.convertVersionInfoListToStringList(VersionUtilities.sortVersions(versions), formatter));
	}

	@Test
	void versionGrammar() throws Exception {
		VersionInfo release = parser.parse("1.4.2");
		assertEquals(VersionTypes.RELEASE, release.getVersionType());
		assertEquals(BranchTypes.MASTER, release.getBranchType());
		// The build number may have a fraction: feature-login.2.5 is build 2.5, and a .0 fraction
		// is dropped when formatted.
		VersionInfo build = parser.parse("1.4.3-feature-login.2.5");
		assertEquals(VersionTypes.SNAPSHOT, build.getVersionType());
		assertEquals(BranchTypes.FEATURE, build.getBranchType());
		assertEquals("feature-login", build.getBranchName());
		assertEquals(2.5, build.getBuildNumber());
		assertEquals(BranchTypes.RELEASE, parser.parse("1.4.3-release.2").getBranchType());
		assertEquals("1.4.3-release.2", formatter.format(parser.parse("1.4.3-release.2.0")));
		// Rejected: a leading v, two parts, a branch part without a build number, a slash in the
		// branch part, a blank string and null.
		for (String notAVersion : new String[] {"v1.2.3", "1.2", "1.2.3-x", "1.2.3-a/b.1", " ", null}) {
			assertThrows(BadVersionStringException.class, () -> parser.parse(notAVersion), notAVersion);
		}
	}

	@Test
	void lsRemoteResponseCountsAnnotatedTagsOnce() {
		// Of five ls-remote lines only two give versions. The annotated tag's ^{} line, the
		// non-version tag v2 and the refs/heads branch are skipped.
		String response = "a1\trefs/tags/1.0.0\nb2\trefs/tags/1.0.0^{}\nc3\trefs/tags/v2\nd4\trefs/heads/1.0.5\ne5\trefs/tags/1.0.1-x.1\n";
		List<VersionInfo> versions = new GitLsRemoteResponseParser(parser).parse(response);
		assertEquals(List.of("1.0.0", "1.0.1-x.1"), VersionUtilities.convertVersionInfoListToStringList(versions, formatter));
	}
}
