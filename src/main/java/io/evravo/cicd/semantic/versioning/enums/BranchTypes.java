/*
 * Branch kinds; NONE in a filter matches every branch kind.
 */
package io.evravo.cicd.semantic.versioning.enums;

public enum BranchTypes {
	NONE, MASTER, RELEASE, FEATURE
}
