/*
 * Each get makes a new VersionParser that reads the release branch name from the same
 * configuration.
 */
package io.evravo.cicd.semantic.versioning.parsers;

import io.evravo.cicd.semantic.versioning.config.Configuration;

public class VersionParserFactory {

	private Configuration config;

	public VersionParserFactory(Configuration config) {
		this.config = config;
	}

	public VersionParser get() {
		return new VersionParser(config);
	}
}
