/*
 * The whole string must match the pattern. Without a branch part, the result is RELEASE on MASTER
 * with no branch and build 0. With a branch part it is a SNAPSHOT, whose branch type is RELEASE
 * when the branch equals the safe form of the configured release branch ignoring case, and FEATURE
 * otherwise.
 */
package io.evravo.cicd.semantic.versioning.parsers;

import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.exceptions.BadVersionStringException;
import io.evravo.cicd.semantic.versioning.versions.VersionInfo;
import io.evravo.cicd.semantic.versioning.versions.VersionUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VersionParser reads a release (MAJOR.MINOR.PATCH) or a branch build (MAJOR.MINOR.PATCH-BRANCH.BUILD).
 */
public class VersionParser {

	/**
	 * Accepts, e.g., 1.2.3, 1.2.3-feature-x.4 and 1.2.3-feature-x.4.5. The branch part allows no
	 * dots, and a prefix such as v1.2.3 fails because matches needs the whole string.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z-]+)\\.(\\d+(?:\\.\\d+)?))?");

	private Configuration config;

	public VersionParser(Configuration config) {
		this.config = config;
	}

	public VersionInfo parse(String version) throws BadVersionStringException {
		// A null is matched as an empty string, so it fails here and ends in
		// BadVersionStringException.
		Matcher matcher = VERSION_PATTERN.matcher(version == null ? "" : version);
		if (!matcher.matches()) {
			throw new BadVersionStringException(String.format("'%s' is not a version string", version));
		}
		// A digit run beyond int range throws NumberFormatException.
		int majorVersion = Integer.parseInt(matcher.group(1));
		int minorVersion = Integer.parseInt(matcher.group(2));
		int patchVersion = Integer.parseInt(matcher.group(3));
		String branchName = matcher.group(4);
		if (branchName == null) {
			return new VersionInfo(majorVersion, minorVersion, patchVersion, null, 0, VersionTypes.RELEASE, BranchTypes.MASTER);
		}
		// With release branch release/1, the tag 1.0.0-release-1.3 gets RELEASE, because release/1
		// becomes release-1.
		BranchTypes branchType = branchName.equalsIgnoreCase(VersionUtilities.getSafeBranchName(config.getReleaseBranchName()))
				? BranchTypes.RELEASE : BranchTypes.FEATURE;
		return new VersionInfo(majorVersion, minorVersion, patchVersion, branchName, Double.parseDouble(matcher.group(5)),
				VersionTypes.SNAPSHOT, branchType);
	}
}
