/*
 * Version kinds; NONE is VersionInfo's default and matches everything when filtering.
 */
package io.evravo.cicd.semantic.versioning.enums;

public enum VersionTypes {
	NONE, RELEASE, SNAPSHOT
}
