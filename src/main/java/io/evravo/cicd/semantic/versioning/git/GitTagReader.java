package io.evravo.cicd.semantic.versioning.git;

import io.evravo.cicd.semantic.versioning.exceptions.GitTagRetrievalException;
import io.evravo.cicd.semantic.versioning.versions.VersionInfo;

import java.util.List;

public interface GitTagReader {

	/**
	 * @return the versions among the repository's tags
	 */
	List<VersionInfo> getVersionList() throws GitTagRetrievalException;
}
