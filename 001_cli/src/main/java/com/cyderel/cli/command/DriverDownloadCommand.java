/*
 * Defines the picocli subcommand named driver. Picocli fills the option fields from the command
 * line, and call() passes all eight values unchanged to the shared RepositoryProvisioner and
 * returns its integer. Options that are not given stay null, so the provisioner receives null for
 * them. The test runs it with a product, a file: source URI, a plain folder path as target and one
 * coordinate.
 */
package com.cyderel.cli.command;

import com.cyderel.cli.command.download.RepositoryProvisioner;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "driver", description = "Download driver artifacts with their dependencies and deploy them to a repository or drivers folder")
public class DriverDownloadCommand implements Callable<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DriverDownloadCommand.class);

    @CommandLine.Option(names ={"-product","-P"},
            description = "product name, e.g. postgresql; a folder target gets <target>/<product>/<version>"
    )
    private String product;

    @CommandLine.Option(names ={"-source","-S"},
            description = "source Maven repository URL (http(s) or file:)"
    )
    private String sourceUrl;

    @CommandLine.Option(names ={"-sourceUser","-SU"},
            description = "source repository username"
    )
    private String sourceUsername;

    @CommandLine.Option(names ={"-sourcePassword","-SP"},
            description = "source repository password"
    )
    private String sourcePassword;

    @CommandLine.Option(names ={"-target","-T"},
            description = "target Maven repository URL (http(s)) or drivers folder"
    )
    private String targetUrl;

    @CommandLine.Option(names ={"-targetUser","-TU"},
            description = "target repository username"
    )
    private String targetUsername;

    @CommandLine.Option(names ={"-targetPassword","-TP"},
            description = "target repository password"
    )
    private String targetPassword;

    /**
     * Passed on as one unsplit string.
     */
    @CommandLine.Option(names ={"-artifact","-A"},
            description = "artifact coordinates groupId:artifactId:version, several separated by |"
    )
    private String artifactCoordinate;

    @Override
    public Integer call() throws Exception {
        LOGGER.info("Executing: Download -> driver");
        // CommandLine.execute returns this value as the exit code, and the test expects 0 for a
        // successful run.
        return RepositoryProvisioner.getInstance().downloadArtifacts(product, sourceUrl, sourceUsername, sourcePassword,
                targetUrl, targetUsername, targetPassword, artifactCoordinate);
    }
}
