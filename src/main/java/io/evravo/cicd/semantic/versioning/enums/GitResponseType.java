/*
 * Two constants for the kinds of git response: ls-remote or command line.
 */
package io.evravo.cicd.semantic.versioning.enums;

public enum GitResponseType {
	LS_REMOTE, COMMANDLINE
}
