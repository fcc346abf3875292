/*
 * Picocli dispatches the arguments to one of three registered subcommands; the returned status is
 * printed and then used as the JVM exit code.
 */
package com.cyderel.cli.command;

import picocli.CommandLine;

@CommandLine.Command(
        subcommands = {
                ImportCertCommand.class,
                ImportP12Command.class,
                DriverDownloadCommand.class,
        }
)
public class CommandRunner {

    public static void main (String []args){

        int statusCode  = new CommandLine(new CommandRunner()).execute(args);
        System.out.println("Status:" +statusCode);
        System.exit(statusCode);
    }

}
