/*
 * Works on the versions from the tag readers together with the build info. getLastVersion gives
 * the highest release on the master branch and otherwise the highest version carrying the build's
 * branch. getNextVersion starts from the last release and the requested major and minor, then
 * becomes a snapshot for any other branch, bumping the build number past the given current version
 * when needed. The rest filter, sort and format lists.
 */
package io.evravo.cicd.semantic.versioning.versions;

import io.evravo.cicd.semantic.versioning.api.BuildInfo;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatter;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * VersionUtilities holds the rules that pick the last versions and work out the next one.
 */
public class VersionUtilities {

	private VersionUtilities() {
	}

	/**
	 * @return the branch name with every character outside [0-9A-Za-z-] made '-', as it stands in a version
	 */
	public static String getSafeBranchName(String branchName) {
		// For example, feature/ABC_1 becomes feature-ABC-1, so different names can share one safe
		// form.
		return branchName == null ? null : branchName.replaceAll("[^0-9A-Za-z-]", "-");
	}

	public static VersionInfo getLastRelease(List<VersionInfo> versionList, BuildInfo buildInfo, Configuration config) {
		// Gives the highest release by VersionInfo order, or null when the list has none.
		return versionList.stream().filter(version -> version.getVersionType() == VersionTypes.RELEASE)
				.max(Comparator.naturalOrder()).orElse(null);
	}

	public static VersionInfo getLastVersion(List<VersionInfo> versionList, BuildInfo buildInfo, Configuration config) {
		if (isMasterBranch(buildInfo, config)) {
			return getLastRelease(versionList, buildInfo, config);
		}
		String branchName = getSafeBranchName(buildInfo.getBranch());
		// The safe branch name is compared case-sensitively, and versions without a branch, such
		// as releases, never match.
		return versionList.stream().filter(version -> version.branchName != null && version.branchName.equals(branchName))
				.max(Comparator.naturalOrder()).orElse(null);
	}

	public static VersionInfo getNextVersion(VersionInfo currentVersion, VersionInfo lastRelease, BuildInfo buildInfo, Configuration config) {
		VersionInfo next;
		// With last release 1.4.7, a request for 1.5 gives 1.5.0, while 1.4, 1.3 or 0.9 gives
		// 1.4.8. With no release at all, the request major.minor.0 is used.
		if (lastRelease == null || buildInfo.getMajorVersion() > lastRelease.majorVersion
				|| buildInfo.getMajorVersion() == lastRelease.majorVersion && buildInfo.getMinorVersion() > lastRelease.minorVersion) {
			next = new VersionInfo(buildInfo.getMajorVersion(), buildInfo.getMinorVersion(), 0, null, 0, VersionTypes.RELEASE, BranchTypes.MASTER);
		} else {
			next = new VersionInfo(lastRelease.majorVersion, lastRelease.minorVersion, lastRelease.patchVersion + 1, null, 0,
					VersionTypes.RELEASE, BranchTypes.MASTER);
		}
		if (isMasterBranch(buildInfo, config)) {
			// The master branch gets the plain release built above.
			return next;
		}
		next.branchName = getSafeBranchName(buildInfo.getBranch());
		next.setVersionType(VersionTypes.SNAPSHOT);
		next.setBranchType(buildInfo.getBranchType());
		next.buildNumber = buildInfo.getBuildNumber();
		// repeated builds without a build number still get new versions
		if (currentVersion != null && currentVersion.majorVersion == next.majorVersion && currentVersion.minorVersion == next.minorVersion
				&& currentVersion.patchVersion == next.patchVersion && currentVersion.buildNumber >= next.buildNumber) {
			// With current 1.4.8-feature-x.3 and a build number of 0 or 3, the result becomes
			// build 4. Only the numbers are compared, not the branch.
			next.buildNumber = currentVersion.buildNumber + 1;
		}
		return next;
	}

	public static List<VersionInfo> filterVersions(List<VersionInfo> versionList, VersionInfo filter) {
		// NONE in the filter matches every version type or branch kind, so a filter of SNAPSHOT
		// with NONE keeps all snapshots.
		return versionList.stream()
				.filter(version -> filter.getVersionType() == VersionTypes.NONE || filter.getVersionType() == version.getVersionType())
				.filter(version -> filter.getBranchType() == BranchTypes.NONE || filter.getBranchType() == version.getBranchType())
				.collect(Collectors.toList());
	}

	public static List<VersionInfo> sortVersions(List<VersionInfo> versionList) {
		// Ascending, so the highest version is last.
		return versionList.stream().sorted().collect(Collectors.toList());
	}

	public static List<String> convertVersionInfoListToStringList(List<VersionInfo> versionList, VersionFormatter versionFormatter) {
		return versionList.stream().map(versionFormatter::format).collect(Collectors.toList());
	}

	private static boolean isMasterBranch(BuildInfo buildInfo, Configuration config) {
		// A null build branch gives false from equalsIgnoreCase.
		return config.getMasterBranchName().equalsIgnoreCase(buildInfo.getBranch());
	}
}
