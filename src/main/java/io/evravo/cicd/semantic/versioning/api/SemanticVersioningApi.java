/*
 * Facade that holds a list of parsed version tags, a BuildInfo and a Configuration, and derives
 * the last, last-release and next versions from them through VersionUtilities. Its collaborators
 * are injected through package-private setters after the protected constructor, so none is usable
 * until set. The tag list comes either from a raw git response passed to setGitResponse or from
 * retrieveGitTags. calculateVersions then stores formatted version strings in the BuildInfo,
 * generateArtifactNames stores artifact names, and the export methods serialize everything through
 * getMap. getVersionList(VersionInfo) parses the stored build version, so it depends on
 * calculateVersions having run first.
 */
package io.evravo.cicd.semantic.versioning.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.evravo.cicd.semantic.versioning.config.ConfigDescriptor;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;
import io.evravo.cicd.semantic.versioning.enums.BranchTypes;
import io.evravo.cicd.semantic.versioning.enums.GitResponseType;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.exceptions.BadVersionStringException;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatter;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatterFactory;
import io.evravo.cicd.semantic.versioning.git.GitTagCleaner;
import io.evravo.cicd.semantic.versioning.git.GitTagReaderFactory;
import io.evravo.cicd.semantic.versioning.parsers.GitCommandlineResponseParser;
import io.evravo.cicd.semantic.versioning.parsers.GitLsRemoteResponseParser;
import io.evravo.cicd.semantic.versioning.parsers.VersionParser;
import io.evravo.cicd.semantic.versioning.parsers.VersionParserFactory;
import io.evravo.cicd.semantic.versioning.versions.VersionInfo;
import io.evravo.cicd.semantic.versioning.versions.VersionUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SemanticVersioningApi {
    
    /**
     * Starts empty; setGitResponse, retrieveGitTags and setVersionList each replace the whole list
     * rather than adding to it.
     */
    private List<VersionInfo> versionList = new ArrayList<>();
    private VersionParser versionParser;
    private VersionFormatter versionFormatter;
    private VersionFormatterFactory versionFormatterFactory;
    private Configuration config;
    private Map<String, Object> configMap;
    private BuildInfo buildInfo;
    private ObjectMapper objectMapper = new ObjectMapper();
    private VersionParserFactory versionParserFactory;

    /**
     * Protected no-arg constructor: the parser, formatter, config and buildInfo fields are all
     * null until their setters run.
     */
    protected SemanticVersioningApi() {
    }

    /**
     * Passes buildInfo and config along, so the chosen version depends on the current branch
     * settings as well as the tag list.
     */
    public VersionInfo getLastVersion(){
    	return VersionUtilities.getLastVersion(versionList, buildInfo,config);
    }

    public VersionInfo getNextVersion(){
    	return getNextVersion(getLastVersion());
    }

    /**
     * The last release is recomputed from versionList on every call.
     */
    public VersionInfo getNextVersion(VersionInfo lastVersion){
    	return getNextVersion(lastVersion,VersionUtilities.getLastRelease(versionList, buildInfo,config));
    }
    
    public VersionInfo getNextVersion(VersionInfo currentVersion, VersionInfo lastRelease){
        return VersionUtilities.getNextVersion(currentVersion,lastRelease,buildInfo,config);
    }
    
    public void calculateVersions() throws SemanticVersioningException{
    	
    	// A branch is required; BuildInfoBuilder falls back to git, but this instance may be given
    	// a BuildInfo whose branch is still null.
    	if(buildInfo.getBranch()==null){
    		throw new SemanticVersioningException("A branch name must be specified to calculate versioning information.");
    	}

        // The current version and the last release are computed once and reused for both the next
        // version and the stored strings, which keeps the three values consistent.
        VersionInfo currentVersion = getLastVersion();
        
        VersionInfo lastRelease = VersionUtilities.getLastRelease(versionList, buildInfo,config);
        
        buildInfo.setLastBranchVersion(versionFormatter.format(currentVersion));
        // buildVersion is the only value getVersionList later parses back.
        buildInfo.setBuildVersion(versionFormatter.format(getNextVersion(currentVersion, lastRelease)));
        buildInfo.setLastReleaseVersion(versionFormatter.format(lastRelease));
    	
    }

    public String getArtifactName(ArtifactTypes artifactType) throws SemanticVersioningException {
        // The next version is recomputed from versionList on every call rather than read from the
        // stored buildVersion string.
        return versionFormatterFactory.get(artifactType).format(getNextVersion(), buildInfo.getArtifactName());
    }
    

    public SemanticVersioningApi setGitResponse(String gitTagResponseType,String response) throws SemanticVersioningException {
        // The name is upper-cased and trimmed before the enum lookup, so " ls_remote " selects
        // LS_REMOTE. An unknown name makes valueOf throw IllegalArgumentException.
        return setGitResponse(GitResponseType.valueOf(gitTagResponseType.toUpperCase().trim()), response);
    }

    public SemanticVersioningApi setGitResponse(GitResponseType gitTagResponseType,String response) throws SemanticVersioningException {
        // Any other type falls through to default and leaves versionList unchanged.
        switch(gitTagResponseType){
            case LS_REMOTE:
                versionList = new GitLsRemoteResponseParser(versionParser).parse(response);
                break;
            case COMMANDLINE:
                versionList = new GitCommandlineResponseParser(versionParser).parse(response);
                break;
        default:
        	break;
        }
        return this;
    }

    /**
     * The map is rebuilt on each call, so it reflects the current buildInfo and config.
     */
    public String getJson(boolean prettyPrint,List<String> errors) throws JsonProcessingException {
    	Map<String,Object> returnMap = getMap(errors);
        if (prettyPrint){
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(returnMap);
        } else {
            return objectMapper.writeValueAsString(returnMap);
        }
    }
    
    public String getXml(boolean prettyPrint,List<String> errors) throws JsonProcessingException {
    	Map<String,Object> returnMap = getMap(errors);
    	XmlMapper xmlMapper = new XmlMapper();
        if (prettyPrint){
            // Both branches wrap the map in a root element named semanticVersioning; a new
            // XmlMapper is created on each call.
            return xmlMapper.writerWithDefaultPrettyPrinter().withRootName("semanticVersioning").writeValueAsString(returnMap);
        } else {
            return xmlMapper.writer().withRootName("semanticVersioning").writeValueAsString(returnMap);
        }
    }

    public String getKeyValue(List<String> errors) throws JsonMappingException, JsonProcessingException {

        // The JSON round trip turns config and buildInfo into plain nested maps, with their
        // serializers applied, before the map is flattened into key=value lines.
        @SuppressWarnings("unchecked")
        Map<String,Object> map = (Map<String, Object>) objectMapper.readValue(getJson(false,errors), Map.class);
        
    	List<String> lines = recursiveKeyValueConvert(null, map);
    	return String.join(System.lineSeparator(), lines);
    }
    
    public String getEnvFileData(List<String> errors) throws JsonMappingException, JsonProcessingException {

        // This uses the same JSON round trip as getKeyValue, so nested values arrive as maps ready
        // to flatten.
        @SuppressWarnings("unchecked")
        Map<String,Object> map = (Map<String, Object>) objectMapper.readValue(getJson(false,errors), Map.class);
        
        //Remove the config from the exported data
        map.remove("config");
        
    	// After config is removed, only the buildInfo, apiVersion and errors entries are
    	// flattened.
    	List<String> lines = recursiveKeyValueConvert(null, map);
    	List<String> convertedLines = lines.stream().map(line -> convertToExportLine(line)).collect(Collectors.toList());
    	return String.join(System.lineSeparator(), convertedLines);
    }
    
    private String convertToExportLine(String line) {
		// The line is split on '=' and everything after the first part is rejoined, so
		// "buildInfo_branch=a=b" keeps the value "a=b". For "x=", split drops the trailing empty
		// string and the value becomes "". Backslash, double quote, dollar sign and backtick are
		// each prefixed with a backslash, so the shell reads them literally inside the double
		// quotes.
		String[] parts = line.split("=");
		return String.format("export %s=\"%s\"",ConfigDescriptor.convertCamelCaseToEnvFormat(parts[0], false),String.join("=", Arrays.copyOfRange(parts, 1, parts.length)).replaceAll("[\\\\\"$`]", "\\\\$0"));
	}

	/**
	 * Flattens nested maps depth first, joining keys with '_'. Example:
	 * {"buildInfo":{"branch":"dev"}} yields "buildInfo_branch=dev". A non-map value is written
	 * through %s, so a list appears as "[a, b]" and null as "null".
	 */
	@SuppressWarnings("unchecked")
	private List<String> recursiveKeyValueConvert(String startKey, Map<String,Object> map){

    	List<String> results = new ArrayList<>();
    	
    	for (Map.Entry<String, Object> item : map.entrySet()){
    		String loopKey = (startKey == null) ? item.getKey() : String.format("%s_%s", startKey,item.getKey()) ;
    		
    		if(item.getValue() instanceof Map){
    			results.addAll(recursiveKeyValueConvert(loopKey, (Map<String,Object>) item.getValue()));
    		} else {
    			results.add(String.format("%s=%s", loopKey,item.getValue()));
    		}
    	}
    	
    	return results;
    }

	public void retrieveGitTags() throws SemanticVersioningException {
		// Uses the repository URL from buildInfo and replaces versionList with the tags that the
		// reader returns.
		versionList = new GitTagReaderFactory(config, versionParser,buildInfo.getRespositoryUrl()).get().getVersionList();
	}


	/**
	 * Builds one name per entry in the BuildInfo's artifact types, then replaces the whole
	 * artifact map.
	 */
	public void generateArtifactNames() throws SemanticVersioningException {
		Map<ArtifactTypes,String> artifactMap = new HashMap<>();
		for (ArtifactTypes artifactType : buildInfo.getArtifactTypes()){
			artifactMap.put(artifactType, getArtifactName(artifactType));
		}
		buildInfo.setBuildArtifacts(artifactMap);
	}

	private  Map<String,Object> getMap(List<String> errors) throws JsonProcessingException {

		Map<String,Object> returnMap = new HashMap<>();
		
		// Config is serialized to JSON and read back, so it is embedded as a plain Map rather than
		// as the Configuration object.
		String configString = objectMapper.writeValueAsString(config);
		@SuppressWarnings("unchecked")
		Map<String,Object> configMap = (Map<String, Object>) objectMapper.readValue(configString, Map.class);
		
    	returnMap.put("config",configMap);
    	returnMap.put("buildInfo", objectMapper.convertValue(buildInfo, BuildInfo.class));
    	returnMap.put("apiVersion", Configuration.getApiVersion());
    	// The caller's errors list is stored as given.
    	returnMap.put("errors", errors);
    	
		
		return returnMap;
	}
	
	
	//accessors
    void setVersionList(List<VersionInfo> versionList) {
        this.versionList = versionList;
    }

    /**
     * setGitResponse, retrieveGitTags and getVersionList all need this parser to be set
     * beforehand.
     */
    void setVersionParser(VersionParser versionParser) {
		this.versionParser = versionParser;
	}

	void setVersionFormatter(VersionFormatter versionFormatter) {
		this.versionFormatter = versionFormatter;
	}

	void setConfig(Configuration config) {
		this.config = config;
	}

	void setVersionFormatterFactory(VersionFormatterFactory versionFormatterFactory) {
		this.versionFormatterFactory = versionFormatterFactory;
	}

	void setBuildInfo(BuildInfo buildInfo) {
		this.buildInfo = buildInfo;
	}
	
	public List<VersionInfo> getVersionList() {
		return versionList;
	}

	public List<VersionInfo> getVersionList(VersionTypes versionType) throws BadVersionStringException {
		// The filter starts as a blank VersionInfo, and only RELEASE or SNAPSHOT sets its version
		// type. Any other value passes the blank filter to filterVersions.
		VersionInfo versionFilter = new VersionInfo();
		switch(versionType){
			case RELEASE:
				versionFilter.setVersionType(versionType);
				break;
			case SNAPSHOT:
				versionFilter.setVersionType(versionType);
				break;
		default:
			break;
		}
		return getVersionList(versionFilter);
	}

	public List<VersionInfo> getVersionList(BranchTypes branchType) throws BadVersionStringException {
		// As with the version-type overload, only RELEASE, MASTER or FEATURE sets the branch type;
		// any other value leaves the filter blank.
		VersionInfo versionFilter = new VersionInfo();
		switch(branchType){
			case RELEASE:
				versionFilter.setBranchType(branchType);
				break;
			case MASTER:
				versionFilter.setBranchType(branchType);
				break;
			case FEATURE:
				versionFilter.setBranchType(branchType);
				break;
		default:
			break;
		}
		return getVersionList(versionFilter);
	}

	
	public List<VersionInfo> getVersionList(VersionInfo versionFilter) throws BadVersionStringException {
		// A new list is collected so that adding the build version below does not change
		// versionList.
		List<VersionInfo> filteredVersions = versionList.stream().collect(Collectors.toList());
		
		// The next build version appears in every filtered list. buildVersion is set only by
		// calculateVersions, so that call must come first.
		filteredVersions.add(versionParser.parse(buildInfo.getBuildVersion()));
		
		filteredVersions = VersionUtilities.filterVersions(filteredVersions, versionFilter);
		// Sorting runs after filtering, so the result is ordered whatever order the tags were
		// parsed in.
		filteredVersions = VersionUtilities.sortVersions(filteredVersions);
		return filteredVersions;
	}
	
    public List<String> getVersionListAsStringList(BranchTypes branchType) throws SemanticVersioningException {
        // Each filtered version is formatted with the same versionFormatter that calculateVersions
        // uses.
        return VersionUtilities.convertVersionInfoListToStringList(getVersionList(branchType),versionFormatter);
    }
    

    public List<String> getVersionListAsStringList(VersionTypes versionType) throws SemanticVersioningException {
        return VersionUtilities.convertVersionInfoListToStringList(getVersionList(versionType),versionFormatter);
    }

    public VersionParser getVersionParser() {
        return versionParser;
    }

    public VersionFormatter getVersionFormatter() {
        return versionFormatter;
    }

    public VersionFormatterFactory getVersionFormatterFactory() {
        return versionFormatterFactory;
    }

    public Configuration getConfig() {
        return config;
    }

    public BuildInfo getBuildInfo() {
        return buildInfo;
    }

    public Map<String, Object> getConfigMap() {
        return configMap;
    }

	public void setVersionParserFactory(VersionParserFactory versionParserFactory) {
		this.versionParserFactory = versionParserFactory;
	}

	public VersionParserFactory getVersionParserFactory() {
		return this.versionParserFactory;
	}

	public void cleanTags() throws SemanticVersioningException {
		// The cleaner gets the current tag list, formatter, config and repository URL, so it
		// should run after the tags are loaded.
		GitTagCleaner cleaner = new GitTagCleaner(config, versionList, versionFormatter,buildInfo.getRespositoryUrl());
		cleaner.run();
	}

}
