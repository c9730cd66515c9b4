package io.evravo.cicd.semantic.versioning.git;

public interface GitBranchReader {

	/**
	 * @return the name of the branch, null where git can't tell it
	 */
	String getBranchName();
}
