/*
 * Lists the remote's branch heads, converts each to the form branch names take inside versions,
 * and keeps the snapshot versions whose branch is not among them. Those versions are grouped by
 * branch and sorted ascending. All but the last of each group become refs/tags/... arguments to a
 * single git push --delete, and no push runs when nothing is collected. Any git command that exits
 * non-zero raises SemanticVersioningException with its error lines.
 */
package io.evravo.cicd.semantic.versioning.git;

import io.evravo.cicd.semantic.versioning.commandline.ShellRunner;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatter;
import io.evravo.cicd.semantic.versioning.versions.VersionInfo;
import io.evravo.cicd.semantic.versioning.versions.VersionUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * GitTagCleaner deletes from the remote the tags of branches that no longer exist there,
 * all but the highest of each branch. Releases are never touched.
 */
public class GitTagCleaner {

	private static final String HEAD_PREFIX = "refs/heads/";

	private Configuration config;
	private List<VersionInfo> versionList;
	private VersionFormatter versionFormatter;
	private String remote;

	public GitTagCleaner(Configuration config, List<VersionInfo> versionList, VersionFormatter versionFormatter, String repositoryUrl) {
		this.config = config;
		this.versionList = versionList;
		this.versionFormatter = versionFormatter;
		// Without a URL, the remote named origin is used for both the listing and the delete.
		this.remote = repositoryUrl == null ? "origin" : repositoryUrl;
	}

	public void run() throws SemanticVersioningException {
		// A line such as "<sha>\trefs/heads/feature/x" gives feature-x, the form it takes in
		// versions.
		Set<String> branches = git("ls-remote", "--heads", remote).getData().stream()
				.map(line -> VersionUtilities.getSafeBranchName(line.substring(line.indexOf(HEAD_PREFIX) + HEAD_PREFIX.length())))
				.collect(Collectors.toSet());
		// Only snapshots pass; releases carry a null branch name, which groupingBy would reject as
		// a key.
		Map<String, List<VersionInfo>> deletedBranchBuilds = versionList.stream()
				.filter(version -> version.getVersionType() == VersionTypes.SNAPSHOT && !branches.contains(version.getBranchName()))
				.collect(Collectors.groupingBy(VersionInfo::getBranchName));
		List<String> command = new ArrayList<>(List.of("push", remote, "--delete"));
		for (List<VersionInfo> builds : deletedBranchBuilds.values()) {
			List<VersionInfo> sorted = VersionUtilities.sortVersions(builds);
			// subList(0, size - 1) leaves out the highest build, so a branch with a single build
			// gets nothing deleted.
			sorted.subList(0, sorted.size() - 1).forEach(version -> command.add("refs/tags/" + versionFormatter.format(version)));
		}
		// The first three arguments are push, the remote and --delete, so a larger size means at
		// least one tag was added.
		if (command.size() > 3) {
			git(command.toArray(String[]::new));
		}
	}

	private ShellRunner git(String... arguments) throws SemanticVersioningException {
		ShellRunner runner = GitRunner.run(config, arguments);
		if (runner.getExitCode() != 0) {
			throw new SemanticVersioningException(String.join(" ", runner.getErrors()));
		}
		return runner;
	}
}
