/*
 * Assembles a BuildInfo by layering sources in rising priority: runtime properties from
 * Configuration, JVM system properties, environment variables, an optional config map, and finally
 * values set on the builder, each layer overwriting what the earlier ones wrote. Every layer walks
 * one fixed array of ConfigDescriptors and writes the matching BuildInfo field by reflection. The
 * descriptor objects are shared mutable state: each layer calls setStringValue on them, and public
 * accessors therefore hand out copies. After layering, a missing branch is read from git, the
 * branch is classified against the configured master and release names, and the build number is
 * raised to at least 1.
 */
package io.evravo.cicd.semantic.versioning.api;

import io.evravo.cicd.semantic.versioning.config.ConfigDescriptor;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;
import io.evravo.cicd.semantic.versioning.git.GitBranchReaderFactory;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BuildInfoBuilder {
	/**
	 * The loadEnvironment guard uses these types: a value of either type is written only when it
	 * is positive.
	 */
	private List<Class<?>> numberTypes = Arrays.asList(Integer.class,Double.class);
	
	private Map<String, Object> configMap;
	/**
	 * -1 marks a builder value as unset; loadInstanceValues copies only values above -1, so an
	 * explicit 0 still overrides the lower layers.
	 */
	private int majorVersion = -1;
	private int minorVersion = -1;
	private double buildNumber = -1;
	private String branch;
	private Configuration config;
	private String artifactName;
	private String repositoryUrl;
	private List<ArtifactTypes> artifactTypes;
	
	/**
	 * The array keeps declaration order and drives every loader loop. The map indexes the same
	 * descriptor objects by field name for getFieldDescriptor.
	 */
	private ConfigDescriptor[] configurableFieldsArray;
	private Map<String,ConfigDescriptor> configurableFields = new HashMap<>();
	
	public BuildInfoBuilder() throws SemanticVersioningException {
		this(null);
	}
	
	public BuildInfoBuilder(Configuration config) throws SemanticVersioningException {
		// A null config falls back to the shared Configuration.getInstance().
		this.config = config != null ? config : Configuration.getInstance();
		// This must run in the constructor because every loader in build() iterates
		// configurableFieldsArray.
		generateConfigurationArray();
	}
	
	public BuildInfoBuilder setConfigMap(Map<String,Object> configMap){
		this.configMap = configMap;
		return this;
	}

    public BuildInfoBuilder setMajorVersion(int majorVersion ){
        this.majorVersion = majorVersion;
        return this;
    }

    public BuildInfoBuilder setMinorVersion(int minorVersion){
        this.minorVersion = minorVersion;
        return this;
    }

    public BuildInfoBuilder setBuildNumber(double buildNumber){
        this.buildNumber = buildNumber;
        return this;
    }
    

    public BuildInfoBuilder setBranchName(String branchName){
        // An empty name is stored as null, so build() still falls back to reading the branch from
        // git.
        this.branch = (branchName==null || branchName.length()<1) ? null : branchName;
        return this;
    }

    public BuildInfoBuilder setArtifactName(String artifactName){
        this.artifactName = (artifactName==null || artifactName.length()<1) ? null : artifactName;
        return this;
    }
    
    public BuildInfoBuilder setArtifactTypes(List<ArtifactTypes> artifactTypes){
        this.artifactTypes = artifactTypes;
        return this;
    }
    
    public BuildInfoBuilder setRepsoitoryUrl(String repositoryUrl){
        this.repositoryUrl = repositoryUrl;
        return this;
    }
	

    /**
     * Only values that differ from the unset markers are copied, so fields never set on the
     * builder leave the lower layers' values alone. Example: setBuildNumber(0) passes the check 0
     * > -1 and overwrites the build number, and build() then raises it to 1.
     */
    private BuildInfo loadInstanceValues(BuildInfo buildInfo){
		if(majorVersion>-1){
	        buildInfo.setMajorVersion(majorVersion);
		}
		
		if(minorVersion>-1){
	        buildInfo.setMinorVersion(minorVersion);
		}
		
		if(buildNumber>-1){
	        buildInfo.setBuildNumber(buildNumber);
		}

		if(branch!=null){
	        buildInfo.setBranch(branch);
		}
		
		
		if(artifactName!=null){
	        buildInfo.setArtifactName(artifactName);
		}
		
		if(repositoryUrl!=null){
	        buildInfo.setRespositoryUrl(repositoryUrl);
		}

		// Any non-null list replaces the current one, including an empty list.
		if(artifactTypes!=null){
	        buildInfo.setArtifactTypes(artifactTypes);
		}
		
		return buildInfo;
	}
	
	
	public BuildInfo build() throws SemanticVersioningException {
		BuildInfo buildInfo = new BuildInfo();
		// Set basic defaults for the version numbers. It will change to match expected behavior
		buildInfo.setMajorVersion(0);
		// The 0 defaults survive the property, config-map and environment layers unless a source
		// gives a positive number, because those layers write number fields only when they are
		// positive.
		buildInfo.setMinorVersion(0);

		//Configure Build Info based on priority
		// 1 config properties file defaults
		buildInfo = applyProperties(buildInfo,config.getRuntimeProperties());
		// 2 System Properties
		buildInfo = applyProperties(buildInfo,System.getProperties());
		// 3 environment variables
		buildInfo = loadEnvironment(buildInfo);
		// 4 configMap
		buildInfo = loadConfigMap(buildInfo);
		// 5 instance values
		buildInfo = loadInstanceValues(buildInfo);

		
		// This runs after all layers, so git is consulted only when no source supplied a branch.
		buildInfo = resolveBranchName(buildInfo);
		
		if(buildInfo.getBranch()!=null){
			// The comparison ignores case; with a configured master name "master", the branch
			// "Master" becomes MASTER. Any other branch is FEATURE. If the branch is still null,
			// the type stays NONE.
			if(config.getMasterBranchName().equalsIgnoreCase(buildInfo.getBranch())){
				buildInfo.setBranchType(BranchTypes.MASTER);
			} else if(config.getReleaseBranchName().equalsIgnoreCase(buildInfo.getBranch())){
				buildInfo.setBranchType(BranchTypes.RELEASE);
			} else {
				buildInfo.setBranchType(BranchTypes.FEATURE);
			}
		}


		// set build number to default if it is not set
		if(buildInfo.getBuildNumber()<1){
			// This covers both the unset -1 and values below 1. Example: 0 or 0.5 both become 1.
			buildInfo.setBuildNumber(1);
		}
		
		
		if(artifactTypes!=null && !artifactTypes.isEmpty()){
	        buildInfo.setArtifactTypes(artifactTypes);
		}
		

		return buildInfo;
	}

	private BuildInfo resolveBranchName(BuildInfo buildInfo) throws SemanticVersioningException {
		if(buildInfo.getBranch()==null){
			// The factory gets the active config and null as its second argument. The chosen
			// reader reports the checked-out branch name.
			GitBranchReaderFactory factory = new GitBranchReaderFactory(config, null);
			buildInfo.setBranch(factory.getCurrentBranchReader().getBranchName());
		}
		return buildInfo;
	}
	
	
	/**
	 * The environment layer is looked up by each descriptor's env-style name.
	 */
	@SuppressWarnings("unchecked")
	private BuildInfo loadEnvironment(BuildInfo buildInfo) throws SemanticVersioningException {
		for (ConfigDescriptor item : configurableFieldsArray){
	        try {
				Field field = buildInfo.getClass().getDeclaredField(item.getFieldName());
				// The same descriptor object is reused by every layer, so this call overwrites
				// whatever value the previous layer left in it.
				item.setStringValue(System.getenv(item.getEnvName(false)));
				// Non-number fields are written whenever a value exists. Integer and Double fields
				// are written only if getIntValue or getDoubleValue is positive. Example: a build
				// number of "0" is skipped, and "12.5" is written.
				if(item.getValue()!=null && !numberTypes.contains(item.getType()) || (numberTypes.contains(item.getType()) && item.getValue()!=null && (item.getIntValue()>0 || item.getDoubleValue()>0))){
					field.set(buildInfo, item.getValue());
				}
			} catch ( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
				// initCause returns Throwable, so the result is cast back to the declared
				// exception type.
				throw (SemanticVersioningException) new SemanticVersioningException("Unable to load the buildInfo from the environment").initCause(e);
			}
		}
		return buildInfo;
	}

	/**
	 * Used for both the Configuration runtime properties and the JVM system properties, looked up
	 * by each descriptor's property name.
	 */
	@SuppressWarnings("unchecked")
	private BuildInfo applyProperties(BuildInfo buildInfo,Properties properties) throws SemanticVersioningException {
		for (ConfigDescriptor item : configurableFieldsArray){
	        try {
				Field field = buildInfo.getClass().getDeclaredField(item.getFieldName());
				item.setStringValue(properties.getProperty(item.getPropertyName()));
				// && binds tighter than ||, so this reads as (value non-null and type not Integer)
				// or (type Integer and int value above 0). Double-typed buildNumber falls in the
				// first branch and is written whenever it is non-null.
				if(item.getValue()!=null && item.getType()!=Integer.class || item.getType()==Integer.class && item.getIntValue()>0){
					field.set(buildInfo, item.getValue());
				}
			} catch ( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
				throw (SemanticVersioningException) new SemanticVersioningException("Unable to load the buildInfo from the system properties ").initCause(e);
			}
		}
		return buildInfo;
	}

    @SuppressWarnings("unchecked")
	private BuildInfo loadConfigMap(BuildInfo buildInfo) throws SemanticVersioningException {
		// Without a config map this layer is skipped and the BuildInfo passes through unchanged.
		if(configMap == null ){
			return buildInfo;
		}
		for (ConfigDescriptor item : configurableFieldsArray){
	        try {
				Field field = buildInfo.getClass().getDeclaredField(item.getFieldName());
				// The map is keyed by the env-style name, not the property name. A value that is
				// not a String throws ClassCastException, which the catch below does not handle.
				String value = (String) configMap.get(item.getEnvName(false));
				item.setStringValue(value);
				if(item.getValue()!=null && item.getType()!=Integer.class || item.getType()==Integer.class && item.getIntValue()>0){
					field.set(buildInfo, item.getValue());
				}
			} catch ( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
				throw (SemanticVersioningException) new SemanticVersioningException("Unable to load the buildInfo from the configMap").initCause(e);
			}
		}
		return buildInfo;
	}

	private void generateConfigurationArray() {
		// Each fieldName must equal a declared BuildInfo field, or the loaders fail with
		// NoSuchFieldException. The third argument is the default string, "-1" for numbers and
		// null otherwise. The artifactTypes description lists every ArtifactTypes constant.
		ConfigDescriptor[] configurationArray = {
				new ConfigDescriptor("majorVersion", Integer.class, "-1", "The major version to set for the version number calculation", true, false),
				new ConfigDescriptor("minorVersion", Integer.class, "-1", "The minor version to set for the version number calculation", true, false),
				new ConfigDescriptor("artifactName", String.class, null, "The base name to use for creating artifact names.", false, false),
				new ConfigDescriptor("artifactTypes", List.class, null, String.format("The comma separated list of artifact types to generate artifact filenames. [%s]",String.join(",",Arrays.stream(ArtifactTypes.values()).map(Enum::name).toArray(String[]::new) )), false, false),
				new ConfigDescriptor("buildNumber", Double.class, "-1", "[Optional] The build number to attach to a feature branch.", true, false),
				new ConfigDescriptor("branch", String.class, null, "[Optional] The name of the branch to use for version calculation.", true, false)
		};
		
		
		// Keys are field names; if two descriptors shared a name, the later one would replace the
		// earlier in the map.
		Arrays.stream(configurationArray).forEach(item -> configurableFields.put(item.getFieldName(), item));
		
		configurableFieldsArray = configurationArray;
	}
	
	public ConfigDescriptor[] getConfigurableFieldsArray() {
		// Returns copies made with the copy constructor, so callers cannot change the descriptors
		// the loaders reuse.
		return Arrays.stream(this.configurableFieldsArray).map(item -> new ConfigDescriptor(item)).toArray(ConfigDescriptor[]::new);
	}
	
	public ConfigDescriptor getFieldDescriptor(String fieldName) {
		ConfigDescriptor field = configurableFields.get(fieldName);
		if(field==null){
			// An unknown name throws an unchecked exception that lists the valid names, in HashMap
			// order.
			throw new RuntimeException(String.format("FieldName '%s' does not exist. Available fields are: [%s]",fieldName,String.join(", ", configurableFields.keySet())));
		}
		return new ConfigDescriptor(field);
	}
	

	

	
}
