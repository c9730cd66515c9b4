package io.evravo.cicd.semantic.versioning.parsers;

/**
 * GitLsRemoteResponseParser reads the output of 'git ls-remote --tags': "&lt;sha&gt;\trefs/tags/&lt;tag&gt;".
 * An annotated tag comes twice, the second time as "&lt;tag&gt;^{}": that line is skipped.
 */
public class GitLsRemoteResponseParser extends GitCommandlineResponseParser {

	private static final String TAG_PREFIX = "refs/tags/";

	public GitLsRemoteResponseParser(VersionParser versionParser) {
		super(versionParser);
	}

	@Override
	protected String getTagName(String line) {
		String[] parts = line.split("\\s+");
		String ref = parts[parts.length - 1];
		return ref.startsWith(TAG_PREFIX) && !ref.endsWith("^{}") ? ref.substring(TAG_PREFIX.length()) : null;
	}
}
