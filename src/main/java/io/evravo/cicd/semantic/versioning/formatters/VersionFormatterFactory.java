package io.evravo.cicd.semantic.versioning.formatters;

import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;

/**
 * VersionFormatterFactory makes the formatters; no setting of the configuration changes how versions are written.
 */
public class VersionFormatterFactory {

	public VersionFormatterFactory(Configuration config) {
	}

	public VersionFormatter get() {
		return get(null);
	}

	public VersionFormatter get(ArtifactTypes artifactType) {
		return new VersionFormatter(artifactType);
	}
}
