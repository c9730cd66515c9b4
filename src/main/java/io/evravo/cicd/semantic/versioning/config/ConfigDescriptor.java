package io.evravo.cicd.semantic.versioning.config;

import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ConfigDescriptor describes one setting: its field, type, default and description,
 * and converts a string read from a properties file, the environment or a configMap into its value.
 */
public class ConfigDescriptor {

	private static final String ENV_PREFIX = "SEMANTIC_VERSIONING_";

	private String fieldName;
	private Class<?> type;
	private String defaultValue;
	private String description;
	// set from build to build: starter files write it commented out
	private boolean buildSpecific;
	private boolean required;
	private String stringValue;

	public ConfigDescriptor(String fieldName, Class<?> type, String defaultValue, String description, boolean buildSpecific, boolean required) {
		this.fieldName = fieldName;
		this.type = type;
		this.defaultValue = defaultValue;
		this.description = description;
		this.buildSpecific = buildSpecific;
		this.required = required;
	}

	public ConfigDescriptor(ConfigDescriptor other) {
		this(other.fieldName, other.type, other.defaultValue, other.description, other.buildSpecific, other.required);
		this.stringValue = other.stringValue;
	}

	/**
	 * @return camelCase and '_'-joined keys in upper snake case, with the SEMANTIC_VERSIONING_ prefix when withPrefix
	 */
	public static String convertCamelCaseToEnvFormat(String name, boolean withPrefix) {
		String envName = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
		return withPrefix ? ENV_PREFIX + envName : envName;
	}

	public String getEnvName(boolean withPrefix) {
		return convertCamelCaseToEnvFormat(fieldName, withPrefix);
	}

	public String getPropertyName() {
		return getEnvName(true).toLowerCase().replace('_', '.');
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * @return the string value converted by type, null when it is unset or empty
	 * @throws IllegalArgumentException when the string is no value of the type
	 */
	public Object getValue() {
		if (stringValue == null || stringValue.isBlank()) {
			return null;
		}
		if (type == Integer.class) {
			return Integer.valueOf(stringValue.trim());
		}
		if (type == Double.class) {
			return Double.valueOf(stringValue.trim());
		}
		if (type == List.class) {
			return Arrays.stream(stringValue.split(",")).map(name -> ArtifactTypes.valueOf(name.trim().toUpperCase()))
					.collect(Collectors.toList());
		}
		return stringValue;
	}

	public int getIntValue() {
		Object value = getValue();
		return value == null ? -1 : ((Number) value).intValue();
	}

	public double getDoubleValue() {
		Object value = getValue();
		return value == null ? -1 : ((Number) value).doubleValue();
	}

	public String getFieldName() {
		return fieldName;
	}

	public Class<?> getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public boolean isBuildSpecific() {
		return buildSpecific;
	}
}
