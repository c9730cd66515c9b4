/*
 * Each of the three settings is built into one map from field name to string. The map starts from
 * the descriptor's default, and each later source overwrites it only when that source gives a
 * non-blank value. The constructor reads the properties file once. For every descriptor it then
 * tries four sources in turn: the file key (e.g. semantic.versioning.master.branch.name), the same
 * key as a system property, the environment variable under the unprefixed env name
 * (MASTER_BRANCH_NAME), and the configMap entry under that same env name. getInstance keeps the
 * first no-argument build in a static field. The getters read the map, and setWorkingDirectory can
 * still overwrite it afterwards.
 */
package io.evravo.cicd.semantic.versioning.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration holds the settings of the tool, each loaded in the order of BuildInfoBuilder:
 * the properties file, system properties, the environment, then the configMap (keys: env names).
 */
public class Configuration {

	private static final String PROPERTIES_FILE_PROPERTY = "semantic.versioning.properties.file";
	private static Configuration instance;

	/**
	 * ConfigurationWriter reaches these descriptors through getConfigDescriptors. The
	 * workingDirectory default is taken from user.dir when the object is built, and it is the only
	 * build-specific setting here.
	 */
	private final ConfigDescriptor[] configDescriptors = {
			new ConfigDescriptor("masterBranchName", String.class, "master", "The name of the branch whose builds are releases.", false, false),
			new ConfigDescriptor("releaseBranchName", String.class, "release", "The name of the release branch.", false, false),
			new ConfigDescriptor("workingDirectory", String.class, System.getProperty("user.dir"),
					"The working directory where the git repository is located. Defaults to the calling directory.", true, false)
	};
	private final Map<String, String> values = new HashMap<>();

	public Configuration() throws SemanticVersioningException {
		this(null);
	}

	public Configuration(Map<String, Object> configMap) throws SemanticVersioningException {
		Properties runtimeProperties = getRuntimeProperties();
		for (ConfigDescriptor item : configDescriptors) {
			// The default goes in first, so a setting that no source gives keeps it.
			values.put(item.getFieldName(), item.getDefaultValue());
			load(item, runtimeProperties.getProperty(item.getPropertyName()));
			load(item, System.getProperty(item.getPropertyName()));
			load(item, System.getenv(item.getEnvName(false)));
			// The map holds Objects, so an entry that is not a String fails this cast with a
			// ClassCastException.
			load(item, configMap == null ? null : (String) configMap.get(item.getEnvName(false)));
		}
	}

	private void load(ConfigDescriptor item, String value) {
		// The descriptor is reused as a parser, and its string value is replaced on every call. A
		// null or blank value leaves the map untouched, so an empty environment variable does not
		// erase what an earlier source set.
		item.setStringValue(value);
		if (item.getValue() != null) {
			// The cast holds because all three descriptors are String-typed, and for that type
			// getValue returns the string itself.
			values.put(item.getFieldName(), (String) item.getValue());
		}
	}

	public static Configuration getInstance() throws SemanticVersioningException {
		// The first call builds from the sources as they stand, and later calls return that same
		// object. If the constructor throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	/**
	 * @return the properties of the file that the system property semantic.versioning.properties.file names, empty without it
	 */
	@JsonIgnore
	public Properties getRuntimeProperties() throws SemanticVersioningException {
		Properties properties = new Properties();
		String fileName = System.getProperty(PROPERTIES_FILE_PROPERTY);
		// Without this system property no file is read, and the settings fall to the later
		// sources.
		if (fileName != null) {
			try (Reader reader = new FileReader(fileName, StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				// initCause returns Throwable, so the result is cast back to throw it as the
				// checked type with the IOException attached.
				throw (SemanticVersioningException) new SemanticVersioningException(
						String.format("Unable to read the properties file %s", fileName)).initCause(e);
			}
		}
		return properties;
	}

	/**
	 * @return the version that the pom gives the project
	 */
	public static String getApiVersion() {
		// The resource named api-version is looked up next to this class, and trim drops a
		// trailing newline.
		try (InputStream stream = Configuration.class.getResourceAsStream("api-version")) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	ConfigDescriptor[] getConfigDescriptors() {
		return configDescriptors;
	}

	public String getMasterBranchName() {
		return values.get("masterBranchName");
	}

	public String getReleaseBranchName() {
		return values.get("releaseBranchName");
	}

	public String getWorkingDirectory() {
		return values.get("workingDirectory");
	}

	/**
	 * This replaces whatever the sources gave. GitRunner and the file writers read the value on
	 * each call, so they see the change.
	 */
	public void setWorkingDirectory(String workingDirectory) {
		values.put("workingDirectory", workingDirectory);
	}
}
