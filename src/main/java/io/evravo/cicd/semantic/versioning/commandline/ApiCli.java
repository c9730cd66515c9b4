/*
 * Picocli command whose call() turns the parsed options into a Configuration and a BuildInfo,
 * builds a SemanticVersioningApi from them, and runs tag retrieval, artifact naming and version
 * calculation. The version, env-file and properties-file options end the run early with exit code
 * 0, checked in that order, before any api is built. Otherwise the three api steps run in turn,
 * and failures of the caught exception types are collected as text rather than stopping the run.
 * The result is then either a tag cleanup or output in the format chosen by the positional
 * argument. The public setters let the command be configured and invoked without picocli parsing,
 * and getApi exposes the api built by the last call.
 */
package io.evravo.cicd.semantic.versioning.commandline;

import io.evravo.cicd.semantic.versioning.api.BuildInfo;
import io.evravo.cicd.semantic.versioning.api.BuildInfoBuilder;
import io.evravo.cicd.semantic.versioning.api.SemanticVersioningApi;
import io.evravo.cicd.semantic.versioning.api.SemanticVersioningApiBuilder;
import io.evravo.cicd.semantic.versioning.config.Configuration;
import io.evravo.cicd.semantic.versioning.config.ConfigurationWriter;
import io.evravo.cicd.semantic.versioning.enums.ArtifactTypes;
import io.evravo.cicd.semantic.versioning.enums.CliReturnType;
import io.evravo.cicd.semantic.versioning.enums.VersionTypes;
import io.evravo.cicd.semantic.versioning.exceptions.CliParameterException;
import io.evravo.cicd.semantic.versioning.exceptions.GitTagRetrievalException;
import io.evravo.cicd.semantic.versioning.exceptions.SemanticVersioningException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * ApiCli command line interface (CLI) bean that returns the
 * output in json, xml, key:value, or dot environment format for
 *  use in CI/CD processes.
 */
@CommandLine.Command(name = "semantic-versioning",
        mixinStandardHelpOptions = true,
        version = "checksum 4.0",
        description = "Application used to calculate the semantic versioning names to augment a CI/CD process.")
public class ApiCli implements Callable<Integer> {

    /**
     * Optional positional argument; if it is left at NONE, call() reaches the default branch and
     * returns 1 unless an earlier option (-V, -e, -g or -C) already returned 0.
     */
    @CommandLine.Parameters(index = "0", arity = "0..1", description = "Specify the return type.")
    private CliReturnType returnType = CliReturnType.NONE;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, description = "display a help message")
    private boolean helpRequested = false;

    @CommandLine.Option(names = {"-e",  "--env"}, description = "Generate a starter environment variable configuration file")
    private boolean envRequested = false;

    @CommandLine.Option(names = {"-p",  "--properties"}, description = "Specify a java properties based configuration file")
    private String propertiesFile = null;

    @CommandLine.Option(names = {"-g",  "--generate-properties"}, description = "Generate a starter java properties based configuration file")
    private boolean propertiesRequested = false;

    @CommandLine.Option(names = {"-V", "--version"}, description = "display the version name")
    private boolean showVersion = false;

    @CommandLine.Option(names = {"-P", "--pretty-print"}, description = "pretty print the return value")
    private boolean prettyPrint = false;

    @CommandLine.Option(names = {"-M", "--major"},
            description = "The Major version integer for the build. Can also be set by environment variable or configMap key: MAJOR_VERSION")
    private int majorVersion = -1;

    @CommandLine.Option(names = {"-m", "--minor"},
            description = "The Minor version integer for the build. Can also be set by environment variable or configMap key: MINOR_VERSION")
    private int minorVersion = -1;

    @CommandLine.Option(names = {"-B", "--build-number"},
            description = "The build number for the current build. Can also be set by environment variable or configMap key: BUILD_NUMBER")
    private double buildNumber = -1.0;

    @CommandLine.Option(names = {"-a", "--artifact-name"},
            description = "The base name used for generating artifact name included with the version and file type. " +
                    "Can also be set by environment variable or configMap key: ARTIFACT_NAME")
    private String artifactName = null;

    @CommandLine.Option(names = {"-t", "--artifact-type"},
            description = "options are [JAR, WAR, TGZ, TAR, WAR] used to determine the artifact name")
    private List<ArtifactTypes> artifactTypes = new ArrayList<>();

    @CommandLine.Option(names = {"-b", "--branch"},
            description = "The branch name for the current build. Can also be set by environment variable or configMap key: BRANCH")
    private String branchName = null;

    @CommandLine.Option(names = {"-r", "--respository-url"},
            description = "The repository url to use with a 'git ls remote' call. Can also be set by environment variable or configMap key: REPOSITORY_URL")
    private String repositoryUrl = null;

    @CommandLine.Option(names = {"-f", "--version-filter" },
            description = "[RELEASE, SNAPSHOT] to be applied when returning the version list")
    private VersionTypes versionFilterType = VersionTypes.NONE;

    @CommandLine.Option(names = {"-C", "--clean-tags"}, description = "Cleans the remote tags by removing all but the last tag for branches that no longer exist.")
    private boolean cleanTags = false;

    @CommandLine.Option(names = {"-w", "--working-directory"},
            description = "The working directory where the git repository is located. Defaults to the calling directory. " +
                    "Can also be set by environment variable or configMap key: WORKING_DIRECTORY")
    private String workingDirectory = System.getProperty("user.dir");

    /**
     * When set through setConfig, this Configuration is reused and mutated by call(); otherwise
     * each call builds a fresh one.
     */
    private Configuration config;

    private SemanticVersioningApi api;

    /**
     * Injected by picocli; it stays null when ApiCli is driven through its setters, which is why
     * usage printing is guarded.
     */
    @CommandLine.Spec CommandLine.Model.CommandSpec spec;

    /**
     * The method that does the work of either processing the command line inputs
     * to determine the build info object or using the properties or environment variables
     * configured to determine the build info object, then writes the result
     * to stdout or a file based on command line instructions
     */
    @Override
    public Integer call() throws Exception {
        if (propertiesFile!=null && !propertiesFile.isBlank()) {
            // Exposes the -p path as a JVM-wide system property; it is set before the
            // Configuration below is created and stays set for the rest of the process.
            System.setProperty("semantic.versioning.properties.file", propertiesFile);
        }
        Configuration config = this.config == null ? new Configuration() : this.config;
        // For example, -w /repo with the JVM started in /home overrides the Configuration's
        // directory, while -w /home, or no -w when started in /home, leaves it unchanged.
        if (workingDirectory!=null && !workingDirectory.equals(System.getProperty("user.dir"))) {
            config.setWorkingDirectory(workingDirectory);
        }
        if (showVersion) {
            System.out.println(Configuration.getApiVersion());
            return 0;
        }
        if (envRequested) {
            ConfigurationWriter.writeEnvironmentFile(config);
            return 0;
        }
        if (propertiesRequested) {
            ConfigurationWriter.writePropertiesFile(config);
            return 0;
        }
        // Command-line values go into the BuildInfoBuilder together with the Configuration, so the
        // api builder below receives a ready BuildInfo and does not build its own.
        BuildInfo buildInfo = new BuildInfoBuilder(config)
                .setArtifactName(artifactName)
                .setBranchName(branchName)
                .setMajorVersion(majorVersion)
                .setMinorVersion(minorVersion)
                .setRepsoitoryUrl(repositoryUrl)
                .setBuildNumber(buildNumber)
                .setArtifactTypes(artifactTypes.size() == 0 ? null : artifactTypes)
                .build();
        this.api = new SemanticVersioningApiBuilder()
                .setConfig(config)
                .setBuildInfo(buildInfo)
                .build();
        // Each step gets its own try so that a failing step does not prevent the later ones from
        // running; the collected messages are passed to the JSON, key/value, XML and env-file
        // outputs.
        List<String> errors = new ArrayList<>();
        try {
            api.retrieveGitTags();
        } catch (GitTagRetrievalException e) {
            errors.add(String.format("%s: %s", e.getClass().getName(), e.getMessage()));

        }
        try {
            api.generateArtifactNames();
        } catch (SemanticVersioningException e) {
            errors.add(String.format("%s: %s", e.getClass().getName(), e.getMessage()));
        }
        try {
            api.calculateVersions();
        } catch (SemanticVersioningException e) {
            errors.add(String.format("%s: %s", e.getClass().getName(), e.getMessage()));
        }
        // Tag cleanup runs after the versions are calculated and returns 0 without printing
        // anything, so collected errors are not reported on this path.
        if (cleanTags) {
            api.cleanTags();
            return 0;
        }

        switch(returnType) {
            case JSON:
                System.out.println(api.getJson(prettyPrint, errors));
                break;
            case KEY_VALUE:
                System.out.println(api.getKeyValue(errors));
                break;
            case XML:
                System.out.println(api.getXml(prettyPrint, errors));
                break;
            case ENV_FILE:
                // Writes the env data to build_info_env.sh in the Configuration's working
                // directory instead of printing to stdout.
                ConfigurationWriter.writeFile(
                        api.getEnvFileData(errors),
                        "build_info_env.sh",
                        config.getWorkingDirectory(),
                        true);
                break;
            case VERSION_LIST:
                // The version list is printed one entry per line, filtered by -f, and this output
                // does not include the collected errors.
                System.out.println(String.join(System.lineSeparator(), api.getVersionListAsStringList(versionFilterType)));
                break;
            default:
                // The exception is created only to print its stack trace and is never thrown, so
                // the command returns exit code 1 instead of failing with an exception.
                new CliParameterException("returnType not supported", CliReturnType.NONE).printStackTrace();
                if (spec != null) {
                    spec.commandLine().usage(System.err);
                }
                return 1;
        }

        return 0;
    }

    public void setReturnType(CliReturnType returnType) {
        this.returnType = returnType;
    }

    public void setHelpRequested(boolean helpRequested) {
        this.helpRequested = helpRequested;
    }

    public void setShowVersion(boolean showVersion) {
        this.showVersion = showVersion;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setEnvRequested(boolean envRequested) {
        this.envRequested = envRequested;
    }

    public void setPropertiesFile(String propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public void setPropertiesRequested(boolean propertiesRequested) {
        this.propertiesRequested = propertiesRequested;
    }

    public void setArtifactTypes(List<ArtifactTypes> artifactTypes) {
        this.artifactTypes = artifactTypes;
    }

    public void setVersionFilterType(VersionTypes versionFilterType) {
        this.versionFilterType = versionFilterType;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    public void setCleanTags(boolean cleanTags) {
        this.cleanTags = cleanTags;
    }

    public SemanticVersioningApi getApi() {
        return api;
    }

    /**
     * main method for the CLI
     * @param args the command line parameters
     */
    public static void main(String... args) {
        // Case-insensitive enum matching lets arguments such as "json" or "release" bind to their
        // enum constants; picocli's result from call() becomes the process exit status.
        int exitCode = new CommandLine(new ApiCli())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .execute(args);
        System.exit(exitCode);
    }
}
