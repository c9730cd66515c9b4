/*
 * Collects optional collaborators and settings through chained setters, then build() fills in
 * whatever was left unset and wires everything into a new SemanticVersioningApi. The Configuration
 * is settled first because the formatter factory, the parser factory and the BuildInfoBuilder are
 * all created from it. A supplied working directory is written into that Configuration before any
 * of them is made. Both factories are handed to the api even when an explicit formatter or parser
 * was supplied.
 */
package io.evravo.cicd.semantic.versioning.api;

import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatter;
import io.evravo.cicd.semantic.versioning.formatters.VersionFormatterFactory;
import io.evravo.cicd.semantic.versioning.parsers.VersionParser;
import io.evravo.cicd.semantic.versioning.parsers.VersionParserFactory;

import java.util.Map;

/**
 * SemanticVersioningApiBuilder creates a SemanticVersioningApi object
 * for the integration into Java based applications
 */
public class SemanticVersioningApiBuilder {
    private Configuration config;
    private Map<String, Object> configMap;
    private VersionFormatter versionFormatter;
    private VersionParser versionParser;
    private BuildInfo buildInfo;
    private String branchName = null;
    /**
     * The -1 defaults, like the null branch and repository values, are passed unchanged to
     * BuildInfoBuilder when build() has to create the BuildInfo itself.
     */
    private int majorVersion = -1;
    private int minorVersion = -1;
    private int buildNumber = -1;
    private String repositoryUrl = null;
    private String workingDirectory;

    public SemanticVersioningApiBuilder setConfig(Configuration config) {
        this.config = config;
        return this;
    }

    public SemanticVersioningApiBuilder setConfigMap(Map<String, Object> configMap) {
        this.configMap = configMap;
        return this;
    }

    public SemanticVersioningApiBuilder setVersionFormatter(VersionFormatter versionFormatter) {
        this.versionFormatter = versionFormatter;
        return this;
    }

    public SemanticVersioningApiBuilder setVersionParser(VersionParser versionParser) {
        this.versionParser = versionParser;
        return this;
    }


    public SemanticVersioningApiBuilder setBuildInfo(BuildInfo buildInfo) {
        this.buildInfo = buildInfo;
        return this;
    }

    public SemanticVersioningApiBuilder setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
        return this;
    }

    public SemanticVersioningApiBuilder setWorkingDirectory(String workingDirectory) {
        // An empty string is turned into null so that build() leaves the Configuration's own
        // working directory untouched instead of overwriting it with "".
        this.workingDirectory = workingDirectory == null || workingDirectory.isEmpty() ? null : workingDirectory;
        return this;
    }

    /**
     * Defaults chosen here are stored back into the builder's fields, so a second build() reuses
     * the same Configuration, formatter, parser and BuildInfo instead of creating new ones.
     */
    public SemanticVersioningApi build() throws SemanticVersioningException {
        SemanticVersioningApi api = new SemanticVersioningApi();
        // Only when no Configuration was given is one created from configMap.
        if (config == null) {
            this.config = new Configuration(configMap);
        }
        if (workingDirectory != null) {
            // This mutates the Configuration object itself, so a Configuration passed through
            // setConfig also sees the new working directory.
            this.config.setWorkingDirectory(workingDirectory);
        }
        // The factories are created on every build, even when a formatter or parser was supplied,
        // because the api receives both factories as well.
        VersionFormatterFactory versionFormatterFactory = new VersionFormatterFactory(config);
        if (versionFormatter == null) {
            versionFormatter = versionFormatterFactory.get();
        }
        VersionParserFactory versionParserFactory = new VersionParserFactory(config);
        if (versionParser == null) {
            versionParser = versionParserFactory.get();
        }
        if (buildInfo == null) {
            // configMap is forwarded here too, alongside the Configuration built from it.
            buildInfo = new BuildInfoBuilder(config)
                    .setConfigMap(configMap)
                    .setBranchName(branchName)
                    .setRepsoitoryUrl(repositoryUrl)
                    .setBuildNumber(buildNumber)
                    .setMajorVersion(majorVersion)
                    .setMinorVersion(minorVersion)
                    .build();
        }
        api.setConfig(config);
        api.setVersionFormatter(versionFormatter);
        api.setVersionFormatterFactory(versionFormatterFactory);
        api.setVersionParser(versionParser);
        api.setVersionParserFactory(versionParserFactory);
        api.setBuildInfo(buildInfo);
        return api;
    }
}
