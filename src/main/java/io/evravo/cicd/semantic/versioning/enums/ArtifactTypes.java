/*
 * Artifact kinds, whose lowercased name VersionFormatter uses as the file extension.
 */
package io.evravo.cicd.semantic.versioning.enums;

public enum ArtifactTypes {
	JAR, WAR, TGZ, TAR
}
