/*
 * Output forms of a command-line result; CliParameterException puts one in its message.
 */
package io.evravo.cicd.semantic.versioning.enums;

public enum CliReturnType {
	NONE, JSON, XML, KEY_VALUE, ENV_FILE, VERSION_LIST
}
