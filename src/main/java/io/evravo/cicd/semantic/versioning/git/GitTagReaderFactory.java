/*
 * Chooses how tags are read. Without a URL it runs 'git tag' in the working directory with the
 * plain line parser; with a URL it runs 'git ls-remote --tags' with the parser that takes tag
 * names from refs. The returned reader runs git each time getVersionList is called, not when get
 * is called.
 */
package io.evravo.cicd.semantic.versioning.git;

import io.evravo.cicd.semantic.versioning.commandline.ShellRunner;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.exceptions.GitTagRetrievalException;
import io.evravo.cicd.semantic.versioning.parsers.GitCommandlineResponseParser;
import io.evravo.cicd.semantic.versioning.parsers.GitLsRemoteResponseParser;
import io.evravo.cicd.semantic.versioning.parsers.VersionParser;

/**
 * GitTagReaderFactory makes the tag reader: 'git tag' in the working directory,
 * or 'git ls-remote --tags' where a repository URL is given.
 */
public class GitTagReaderFactory {

	private Configuration config;
	private VersionParser versionParser;
	private String repositoryUrl;

	public GitTagReaderFactory(Configuration config, VersionParser versionParser, String repositoryUrl) {
		this.config = config;
		this.versionParser = versionParser;
		this.repositoryUrl = repositoryUrl;
	}

	public GitTagReader get() {
		if (repositoryUrl == null) {
			// The lambda is the body of GitTagReader.getVersionList.
			return () -> new GitCommandlineResponseParser(versionParser).parse(readTags("tag"));
		}
		return () -> new GitLsRemoteResponseParser(versionParser).parse(readTags("ls-remote", "--tags", repositoryUrl));
	}

	private String readTags(String... arguments) throws GitTagRetrievalException {
		ShellRunner runner = GitRunner.run(config, arguments);
		if (runner.getExitCode() != 0) {
			// A non-zero exit becomes a GitTagRetrievalException carrying the error lines joined
			// by spaces.
			throw new GitTagRetrievalException(String.join(" ", runner.getErrors()));
		}
		// Output lines are rejoined with \n, which the parsers split again on any line break.
		return String.join("\n", runner.getData());
	}
}
