/*
 * Raised when a tag-listing git command exits non-zero, carrying git's error lines.
 */
package io.evravo.cicd.semantic.versioning.exceptions;

public class GitTagRetrievalException extends SemanticVersioningException {

	private static final long serialVersionUID = 1L;

	public GitTagRetrievalException(String message) {
		super(message);
	}
}
