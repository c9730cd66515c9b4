/*
 * Checked base of the tool's exceptions. It only takes a message, so callers attach causes with
 * initCause.
 */
package io.evravo.cicd.semantic.versioning.exceptions;

public class SemanticVersioningException extends Exception {

	private static final long serialVersionUID = 1L;

	public SemanticVersioningException(String message) {
		super(message);
	}
}
