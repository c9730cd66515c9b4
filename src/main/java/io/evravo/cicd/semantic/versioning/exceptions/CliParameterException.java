/*
 * Command-line parameter error that appends the offending return type to its message: message "M"
 * with JSON becomes "M: JSON".
 */
package io.evravo.cicd.semantic.versioning.exceptions;

import io.evravo.cicd.semantic.versioning.enums.CliReturnType;

public class CliParameterException extends SemanticVersioningException {

	private static final long serialVersionUID = 1L;

	public CliParameterException(String message, CliReturnType value) {
		super(String.format("%s: %s", message, value));
	}
}
