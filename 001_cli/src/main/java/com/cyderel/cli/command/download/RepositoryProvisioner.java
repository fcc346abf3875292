/*
 * Drives a two-stage provisioning run through one shared instance: downloadArtifacts stores the
 * run's settings in fields, prepares the local cache directory, downloads the requested artifacts
 * into it when coordinates are given, hands the cache to a deployer for the target repository, and
 * reports a status. The cache directory sits in a static field that preparation sets and the later
 * stages read, so preparation must come first. Without coordinates, an existing cache is deployed
 * as it stands.
 */
package com.cyderel.cli.command.download;

import com.cyderel.cli.command.OperationFailedException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Retrieves artifacts into a local cache directory and deploys the cache to a target repository.
 *
 */
public class RepositoryProvisioner {
    private static final Logger LOGGER=LoggerFactory.getLogger(RepositoryProvisioner.class);
    private static final String DASH_LINE = "-----------------------------------";

    //Cache directory
    static File cacheDirectory;

    //System configs
    private String product;
    private String sourceUrl;
    private String sourceUsername;
    private String sourcePassword;
    private String targetUrl;
    private String targetUsername;
    private String targetPassword;
    private String artifactCoordinate;
    /**
     * Options passed to the downloader and deployer and echoed in the summary; by default provided
     * and runtime scope are included, and test scope, sources and javadoc are left out.
     */
    private Boolean includeSources = false;
    private Boolean includeJavadoc = false;
    private Boolean includeProvidedScope = true;
    private Boolean includeTestScope =  false;
    private Boolean includeRuntimeScope = true;
    /**
     * Relative path, so the cache is resolved against the process working directory.
     */
    private String  cacheDir = "local-cache";
    private Boolean checkTarget = true;
    private Boolean verifyOnly = false;

    /**
     * One instance shared by all callers; each downloadArtifacts call overwrites its fields, so it
     * holds the settings of the latest run.
     */
    private static RepositoryProvisioner INSTANCE = new RepositoryProvisioner();

    private RepositoryProvisioner() {}

    public static RepositoryProvisioner getInstance (){
        return INSTANCE;
    }

    /**
     * Three outcomes: an existing directory with no coordinates is kept as the deployment source;
     * with coordinates it is deleted and recreated empty so only fresh downloads get deployed;
     * otherwise the directory is created.
     */
    private void prepareCacheDirectory() throws OperationFailedException
    {
        cacheDirectory = new File(cacheDir);
        LOGGER.info(" Absolute path: "+cacheDirectory.getAbsolutePath());
        if (cacheDirectory.exists() && cacheDirectory.isDirectory())
        {
            LOGGER.info("Detected local cache directory '" + cacheDir + "'.");
            if (!hasArtifactsCoordinates())
            {
                LOGGER.info("No artifact coordinates specified - using cache directory as source.");
            }
            else
            {
                LOGGER.info("Artifact coordinates specified - removing stale cache directory from prior execution.");
                try
                {
                    // A failed delete stops the run with OperationFailedException before any
                    // download.
                    FileUtils.deleteDirectory(cacheDirectory);
                    LOGGER.info(cacheDir + " deleted.");
                }
                catch (IOException e)
                {
                    LOGGER.error(cacheDir + " deletion failed");
                    throw new OperationFailedException(cacheDir + " deletion failed",e);
                }
                cacheDirectory = new File(cacheDir);
                cacheDirectory.mkdirs();
            }
        }
        else
        {
            cacheDirectory = new File(cacheDir);
            cacheDirectory.mkdirs();
        }
    }

    /**
     * Returns null when no coordinates were given; reportResults treats null as no retrieval
     * stage.
     */
    private ArtifactDownloader retrieveArtifacts ()
    {
        ArtifactDownloader retriever = null;
        if (hasArtifactsCoordinates())
        {
            LOGGER.info("Artifact retrieval starting.");
            retriever = new ArtifactDownloader(cacheDirectory);
            retriever.retrieve(
                    getArtifactCoordinates(),
                    sourceUrl, sourceUsername,
                    sourcePassword, includeSources,
                    includeJavadoc, includeProvidedScope,
                    includeTestScope, includeRuntimeScope);
            LOGGER.info("Artifact retrieval completed.");
        }
        else
        {
            LOGGER.info("Artifact retrieval skipped. ");
        }
        return retriever;
    }

    /**
     * Always runs, whether the cache was just filled or reused, and sends the normalized target
     * URL from getTargetUrl.
     */
    private RepositoryDeployer deployArtifacts ()
    {
        LOGGER.info( "Artifact deployment starting." );
        RepositoryDeployer helper = new RepositoryDeployer( cacheDirectory );
        helper.deployToRemote( getTargetUrl(), targetUsername, targetPassword, checkTarget, verifyOnly );
        LOGGER.info( "Artifact deployment completed." );
        return helper;
    }


    /**
     * Builds the summary from the configuration and from the downloader's and deployer's lists,
     * then logs it with the result messages; the retrieval section is left out when no download
     * ran.
     */
    private Integer reportResults (ArtifactDownloader retriever, RepositoryDeployer deployer)
    {
        Integer statusCode;
        StringBuilder resultMessage = new StringBuilder();

        LOGGER.info( "Processing Completed." );
        StringBuilder summary = new StringBuilder();
        summary.append("\nProcessing Summary\n")
                .append(DASH_LINE).append("\n");

        summary.append("Configuration:\n").append(getConfigSummary());
        if (retriever != null)
        {
            summary.append(retriever.listSucessfulRetrievals()).append("\n");
            summary.append(retriever.listFailedTransfers()).append("\n");

            if ( retriever.hasFailures() )
            {
                statusCode = 1;
                resultMessage.append(retriever.getFailureMessage()).append("\n");
            }
            else
            {
                statusCode = 0;
                resultMessage.append("Retrieval completed successfully.\n");
            }

        }

        summary.append(deployer.listSucessfulDeployments()).append("\n");
        summary.append(deployer.listFailedDeployments()).append("\n");
        summary.append(deployer.listSkippedDeployment()).append("\n");
        summary.append(deployer.listPotentialDeployment()).append("\n");

        if ( deployer.hasFailure() )
        {
            statusCode = 1;
            resultMessage.append(deployer.getFailureMessage()).append("\n");

        }
        else
        {
            statusCode = 0;
            resultMessage.append("Deployment completed successfully.\n");
        }

        LOGGER.info( summary.toString() );
        LOGGER.info( resultMessage.toString() );
        return statusCode;
    }


    private static void logHelpMessage(String helpText)
    {
        LOGGER.info( helpText );
        LOGGER.info( "\nIf you need to access the source repository via a proxy server," );
        LOGGER.info( "you can configure the standard Java proxy parameters http.proxyHost, " );
        LOGGER.info( "http.proxyPort, http.proxyUser and http.proxyPassword. More at " );
        LOGGER.info( "https://docs.oracle.com/javase/8/docs/api/java/net/doc-files/net-properties.html" );

    }





    /**
     * Fields are set first because the logged summary and every later stage read them, and the
     * cache must exist before downloading into it or deploying from it.
     */
    public Integer downloadArtifacts (String product, String sourceUrl, String sourceUsername, String sourcePassword, String targetUrl, String targetUsername, String targetPassword, String artifactCoordinate) throws OperationFailedException {

        this.product = product;
        this.sourceUrl = sourceUrl;
        this.sourceUsername = sourceUsername;
        this.sourcePassword = sourcePassword;
        this.targetUrl = targetUrl;
        this.targetUsername = targetUsername;
        this.targetPassword = targetPassword;
        this.artifactCoordinate = artifactCoordinate;

        // For a non-http target this already calls getTargetUrl, so a coordinate lacking a version
        // field exits the process here.
        LOGGER.info( getConfigSummary());

        prepareCacheDirectory();

        // Retrieves artifacts when coordinates are given.
        ArtifactDownloader retriever = retrieveArtifacts();

        LOGGER.info("==========================Deployment Start Here ======================");
        RepositoryDeployer deployer = deployArtifacts();

        return reportResults( retriever, deployer );

    }


    public String getTargetUrl ()
    {
        String result = null;
        // For non-http targets, build a file URI from the product and the version of the first artifact coordinate
        if ( ! targetUrl.startsWith( "http" ) )
        {
            try
            {
                // The version is the third colon-separated field of the first coordinate; a null
                // coordinate string or fewer than three fields raises a RuntimeException caught
                // below.
                String artifactCord = getArtifactCoordinates().get(0);
                String version = artifactCord.split(":")[2];
                result = new File( targetUrl + File.separator + product +File.separator + version)
                        .toURI().toString();
            }
            catch (RuntimeException e)
            {
                System.out.println("Failed to extract version from artifact");
                System.exit(1);
            }
        }
        else  if (!targetUrl.endsWith("/"))
        {
            result = targetUrl + "/";
        }
        else
        {
            result = targetUrl;
        }

        return result;
    }


    public List<String> getArtifactCoordinates() {
        // The pipe is escaped because split takes a regular expression; e.g. g:a:1.0|g:b:2.0 gives
        // two coordinates.
        return Arrays.asList(this.artifactCoordinate.split("\\|"));
    }

    /**
     * Null or empty means no download stage; the cache is then deployed as it is.
     */
    public boolean hasArtifactsCoordinates() {
        return artifactCoordinate != null && !artifactCoordinate.isEmpty();
    }

    public String getConfigSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nProduct: "+product+"\n");
        builder.append("Provisioning artifacts: "+artifactCoordinate+"\n");
        builder.append("Source: "+sourceUrl+"\n");
        builder.append("Target: "+getTargetUrl()+"\n");
        builder.append("Username: "+targetUsername+"\n");
        // Each password character becomes three asterisks, so a four-character password shows as
        // twelve; the source password is not printed.
        if (targetPassword != null) {
        builder.append("Password: "+targetPassword.replaceAll(".", "***")+"\n");
        }
        builder.append("IncludeSources: "+includeSources+"\n");
        builder.append("IncludeJavadoc: "+includeJavadoc+"\n");
        builder.append("IncludeProvidedScope: "+includeProvidedScope+"\n");
        builder.append("IncludeTestScope: "+includeTestScope+"\n");
        builder.append("IncludeRuntimeScope: "+includeRuntimeScope+"\n");
        builder.append("Check target: "+checkTarget+"\n");
        builder.append("Verify only: "+verifyOnly+"\n");
        builder.append("Local cache or source repository directory: "+cacheDir+"\n\n");
        return builder.toString();
    }


}
