package io.evravo.cicd.semantic.versioning.parsers;

import io.evravo.cicd.semantic.versioning.exceptions.BadVersionStringException;
import io.evravo.cicd.semantic.versioning.versions.VersionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * GitCommandlineResponseParser reads the output of 'git tag', a tag a line, skipping the tags that are no version.
 */
public class GitCommandlineResponseParser {

	private VersionParser versionParser;

	public GitCommandlineResponseParser(VersionParser versionParser) {
		this.versionParser = versionParser;
	}

	public List<VersionInfo> parse(String response) {
		List<VersionInfo> versionList = new ArrayList<>();
		for (String line : response.split("\\R")) {
			try {
				versionList.add(versionParser.parse(getTagName(line.trim())));
			} catch (BadVersionStringException e) {
				// not a version tag
			}
		}
		return versionList;
	}

	/**
	 * @return the tag name that the line holds, or null where it holds none
	 */
	protected String getTagName(String line) {
		return line;
	}
}
