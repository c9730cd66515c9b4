package io.evravo.cicd.semantic.versioning.git;

import io.evravo.cicd.semantic.versioning.commandline.ShellRunner;
import io.evravo.cicd.semantic.versioning.config.Configuration;

/**
 * GitBranchReaderFactory makes the reader of the branch checked out in the working directory;
 * the repository URL names no branch, so it is not used.
 */
public class GitBranchReaderFactory {

	private Configuration config;

	public GitBranchReaderFactory(Configuration config, String repositoryUrl) {
		this.config = config;
	}

	public GitBranchReader getCurrentBranchReader() {
		return () -> {
			// --abbrev-ref prints the short name, e.g. master rather than refs/heads/master.
			ShellRunner runner = GitRunner.run(config, "rev-parse", "--abbrev-ref", "HEAD");
			// A failed command or empty output gives null, the same as being on no branch.
			String branch = runner.getExitCode() == 0 && !runner.getData().isEmpty() ? runner.getData().get(0).trim() : null;
			// a detached HEAD is on no branch: git answers "HEAD"
			return "HEAD".equals(branch) ? null : branch;
		};
	}
}
