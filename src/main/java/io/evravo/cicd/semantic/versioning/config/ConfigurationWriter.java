/*
 * Turns the settings into starter files in the working directory and writes them. Both starter
 * writers build their text through describeSettings, which joins the Configuration descriptors
 * with the ones BuildInfoBuilder exposes. Each setting gets its description as a comment and a
 * line shaped by the caller's function, using defaults as values. writeFile is the only write
 * path, and it refuses an existing file unless overwrite is set.
 */
package io.evravo.cicd.semantic.versioning.config;

import io.evravo.cicd.semantic.versioning.api.BuildInfoBuilder;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ConfigurationWriter writes files in the working directory: the starter configuration files and the build info.
 */
public class ConfigurationWriter {

	private ConfigurationWriter() {
	}

	public static void writeFile(String data, String fileName, String directory, boolean overwrite) throws SemanticVersioningException {
		Path path = Paths.get(directory, fileName);
		// With overwrite false, an existing file stops the write and keeps its content. With true,
		// Files.writeString creates or truncates the file. One line separator is appended so the
		// file ends with a newline.
		if (!overwrite && Files.exists(path)) {
			throw new SemanticVersioningException(String.format("The file %s already exists", path));
		}
		try {
			Files.writeString(path, data + System.lineSeparator());
		} catch (IOException e) {
			throw (SemanticVersioningException) new SemanticVersioningException(String.format("Unable to write the file %s", path)).initCause(e);
		}
	}

	public static void writeEnvironmentFile(Configuration config) throws SemanticVersioningException {
		// Gives lines such as export MASTER_BRANCH_NAME="master". An existing file is never
		// overwritten here.
		writeFile(describeSettings(config, item -> String.format("export %s=\"%s\"", item.getEnvName(false), getDefault(item))),
				"semantic_versioning_env.sh", config.getWorkingDirectory(), false);
	}

	public static void writePropertiesFile(Configuration config) throws SemanticVersioningException {
		// Gives lines such as semantic.versioning.master.branch.name=master.
		writeFile(describeSettings(config, item -> String.format("%s=%s", item.getPropertyName(), getDefault(item))),
				"semantic-versioning.properties", config.getWorkingDirectory(), false);
	}

	private static String getDefault(ConfigDescriptor item) {
		// A null default is written as an empty value, e.g. KEY="", not the text null.
		return item.getDefaultValue() == null ? "" : item.getDefaultValue();
	}

	// each setting as '# <description>' and its line, commented out where it changes from build to build
	private static String describeSettings(Configuration config, Function<ConfigDescriptor, String> settingLine) throws SemanticVersioningException {
		// A build-specific setting comes out as its description line followed by a commented
		// setting line, e.g. "# semantic.versioning.working.directory=/dir". Entries are then
		// joined with the platform line separator.
		return Stream.concat(Arrays.stream(config.getConfigDescriptors()), Arrays.stream(new BuildInfoBuilder(config).getConfigurableFieldsArray()))
				.map(item -> String.format("# %s%n%s%s", item.getDescription(), item.isBuildSpecific() ? "# " : "", settingLine.apply(item)))
				.collect(Collectors.joining(System.lineSeparator()));
	}
}
