/*
 * Raised for a string that is no version; the tag parsers catch it to skip such tags.
 */
package io.evravo.cicd.semantic.versioning.exceptions;

public class BadVersionStringException extends SemanticVersioningException {

	private static final long serialVersionUID = 1L;

	public BadVersionStringException(String message) {
		super(message);
	}
}
