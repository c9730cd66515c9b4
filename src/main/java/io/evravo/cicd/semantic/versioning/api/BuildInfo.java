/*
 * Mutable holder for one build's version inputs and computed results; BuildInfoBuilder fills it
 * and SemanticVersioningApi completes and exports it. The builder writes the package-private
 * fields by reflection, looked up by name, and the private fields only through their setters.
 * Numeric fields start at -1, meaning not set. Jackson serializes the instance through its getters
 * when the API exports it as JSON, XML, key/value lines or an env file.
 */
package io.evravo.cicd.semantic.versioning.api;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.formatters.DoubleToStringSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BuildInfo {
	
	     /**
	      * These fields have no access modifier, so BuildInfoBuilder in the same package can write
	      * them with Field.set. Renaming a field breaks the reflective lookup unless the matching
	      * ConfigDescriptor name in the builder changes too.
	      */
	     String respositoryUrl = null;
	     String branch = null;
         /**
          * -1 marks the value as unset. BuildInfoBuilder.build replaces it with 0 before any
          * source is applied.
          */
         int majorVersion = -1;
         int minorVersion = -1;
         /**
          * buildNumber is a double so that sources can give fractional build numbers. Exports
          * write it through DoubleToStringSerializer rather than Jackson's default double output.
          */
         @JsonSerialize(using = DoubleToStringSerializer.class)
         double buildNumber = -1;
         /**
          * This field is private, so reflection never sets it. It is only set through
          * setBranchType, which BuildInfoBuilder.build calls after classifying the branch.
          */
         private BranchTypes branchType = BranchTypes.NONE;
         String artifactName = null;
         /**
          * The three version strings below stay null until SemanticVersioningApi.calculateVersions
          * stores the formatted last release, last branch version and next build version.
          */
         private String lastReleaseVersion;
         private String lastBranchVersion;
         private String buildVersion;
         /**
          * Starts as an empty list, so generateArtifactNames produces an empty map when no source
          * supplies artifact types.
          */
         List<ArtifactTypes> artifactTypes = new ArrayList<>();
         
         /**
          * Stays null until SemanticVersioningApi.generateArtifactNames builds one name per entry
          * in artifactTypes.
          */
         private Map<ArtifactTypes,String> buildArtifacts;

         
         
         
         
		public String getRespositoryUrl() {
			return respositoryUrl;
		}
		public void setRespositoryUrl(String respositoryUrl) {
			this.respositoryUrl = respositoryUrl;
		}
		public String getBranch() {
			return branch;
		}
		public void setBranch(String branch) {
			this.branch = branch;
		}
		public int getMajorVersion() {
			return majorVersion;
		}
		public void setMajorVersion(int majorVersion) {
			this.majorVersion = majorVersion;
		}
		public int getMinorVersion() {
			return minorVersion;
		}
		public void setMinorVersion(int minorVersion) {
			this.minorVersion = minorVersion;
		}
		public double getBuildNumber() {
			return buildNumber;
		}
		public void setBuildNumber(double buildNumber) {
			this.buildNumber = buildNumber;
		}
		public BranchTypes getBranchType() {
			return branchType;
		}
		public void setBranchType(BranchTypes branchType) {
			// A null argument is stored as NONE, so this field is never set to null through the
			// setter.
			this.branchType = branchType==null ? BranchTypes.NONE : branchType;
		}
		public String getArtifactName() {
			return artifactName;
		}
		public void setArtifactName(String artifactName) {
			this.artifactName = artifactName;
		}
		public String getLastReleaseVersion() {
			return lastReleaseVersion;
		}
		public void setLastReleaseVersion(String lastReleaseVersion) {
			this.lastReleaseVersion = lastReleaseVersion;
		}
		public String getLastBranchVersion() {
			return lastBranchVersion;
		}
		public void setLastBranchVersion(String lastBranchVersion) {
			this.lastBranchVersion = lastBranchVersion;
		}
		public String getBuildVersion() {
			return buildVersion;
		}
		public void setBuildVersion(String buildVersion) {
			this.buildVersion = buildVersion;
		}
		public List<ArtifactTypes> getArtifactTypes() {
			return artifactTypes;
		}
		public void setArtifactTypes(List<ArtifactTypes> artifactTypes) {
			this.artifactTypes = artifactTypes;
		}
		public Map<ArtifactTypes, String> getBuildArtifacts() {
			return buildArtifacts;
		}
		public void setBuildArtifacts(Map<ArtifactTypes, String> buildArtifacts) {
			this.buildArtifacts = buildArtifacts;
		}
         
         
	
	
}
