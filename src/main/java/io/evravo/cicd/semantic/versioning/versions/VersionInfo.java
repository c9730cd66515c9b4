/*
 * Holds one version's numbers, branch name, build number, version kind and branch kind, and orders
 * versions by ORDER. The numeric and branch fields are package-private, so VersionUtilities sets
 * branchName and buildNumber directly. The no-argument constructor leaves the numbers at zero and
 * both kinds at NONE.
 */
package io.evravo.cicd.semantic.versioning.versions;

import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;

import java.util.Comparator;

public class VersionInfo implements Comparable<VersionInfo> {

	// MAJOR, MINOR, PATCH, then a release above a branch build of the same numbers, then BUILD
	private static final Comparator<VersionInfo> ORDER = Comparator.comparingInt(VersionInfo::getMajorVersion)
			.thenComparingInt(VersionInfo::getMinorVersion)
			.thenComparingInt(VersionInfo::getPatchVersion)
			.thenComparing(version -> version.getVersionType() == VersionTypes.RELEASE)
			.thenComparingDouble(VersionInfo::getBuildNumber);

	int majorVersion;
	int minorVersion;
	int patchVersion;
	String branchName;
	/**
	 * A double, so that builds such as 4.5 sort between 4 and 5.
	 */
	double buildNumber;
	private VersionTypes versionType = VersionTypes.NONE;
	private BranchTypes branchType = BranchTypes.NONE;

	public VersionInfo() {
	}

	public VersionInfo(int majorVersion, int minorVersion, int patchVersion, String branchName, double buildNumber,
			VersionTypes versionType, BranchTypes branchType) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
		this.branchName = branchName;
		this.buildNumber = buildNumber;
		this.versionType = versionType;
		this.branchType = branchType;
	}

	/**
	 * Branch names are not compared. Two builds with equal numbers and equal build numbers on
	 * different branches therefore compare as equal, while release 1.2.3 ranks above 1.2.3-x.9
	 * because false sorts before true.
	 */
	@Override
	public int compareTo(VersionInfo other) {
		return ORDER.compare(this, other);
	}

	public int getMajorVersion() {
		return majorVersion;
	}
	public int getMinorVersion() {
		return minorVersion;
	}
	public int getPatchVersion() {
		return patchVersion;
	}
	public String getBranchName() {
		return branchName;
	}
	public double getBuildNumber() {
		return buildNumber;
	}
	public VersionTypes getVersionType() {
		return versionType;
	}
	public void setVersionType(VersionTypes versionType) {
		this.versionType = versionType;
	}
	public BranchTypes getBranchType() {
		return branchType;
	}
	public void setBranchType(BranchTypes branchType) {
		this.branchType = branchType;
	}
}
