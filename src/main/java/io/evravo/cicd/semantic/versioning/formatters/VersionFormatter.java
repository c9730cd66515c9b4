/*
 * Turns a VersionInfo into its tag text or, given an artifact name, into an artifact file name.
 * Any version type other than SNAPSHOT prints as MAJOR.MINOR.PATCH. A snapshot appends the branch
 * and build number, e.g. 1.2.3-feature-x.4. This is the text VersionParser reads back and the text
 * GitTagCleaner deletes as a tag.
 */
package io.evravo.cicd.semantic.versioning.formatters;

import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;
import io.evravo.cicd.semantic.versioning.versions.VersionInfo;

import java.math.BigDecimal;

/**
 * VersionFormatter writes a version as its string, or as the file name of an artifact of its type.
 */
public class VersionFormatter {

	private ArtifactTypes artifactType;

	public VersionFormatter(ArtifactTypes artifactType) {
		this.artifactType = artifactType;
	}

	public String format(VersionInfo version) {
		if (version == null) {
			return null;
		}
		String numbers = String.format("%d.%d.%d", version.getMajorVersion(), version.getMinorVersion(), version.getPatchVersion());
		if (version.getVersionType() != VersionTypes.SNAPSHOT) {
			return numbers;
		}
		// Build 4.0 prints as 4 and 4.5 as 4.5, matching the optional decimal part that
		// VersionParser accepts.
		return String.format("%s-%s.%s", numbers, version.getBranchName(),
				BigDecimal.valueOf(version.getBuildNumber()).stripTrailingZeros().toPlainString());
	}

	public String format(VersionInfo version, String artifactName) throws SemanticVersioningException {
		if (artifactName == null) {
			throw new SemanticVersioningException(String.format("An artifact name is required to name the %s artifact", artifactType));
		}
		// With name app, version 1.2.3 and type JAR the result is app-1.2.3.jar.
		return String.format("%s-%s.%s", artifactName, format(version), artifactType.name().toLowerCase());
	}
}
