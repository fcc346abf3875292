/**
 * Declares the CLI module: picocli for command parsing, Maven Resolver and HTTP client libraries
 * for artifact transfer, Commons utilities, and the shared common module, which requires
 * transitive passes on to readers.
 */
module cyderel.cli {

    requires info.picocli;
    requires lombok;
    requires org.slf4j;

    requires org.apache.maven.resolver;
    requires org.apache.maven.resolver.spi;
    requires org.apache.maven.resolver.util;
    requires org.apache.maven.resolver.impl;
    requires org.apache.maven.resolver.supplier;

    requires org.apache.commons.lang3;
    requires org.apache.commons.io;
    requires org.apache.maven.resolver.transport.jdk;
    requires org.apache.httpcomponents.httpclient;
    requires org.apache.httpcomponents.httpcore;
    requires maven.resolver.provider;
    requires maven.model;
    requires transitive cyderel.common;

    exports com.cyderel.cli.command;
    exports com.cyderel.cli.command.download;
    exports com.cyderel.cli.util;

    // Picocli reads and writes the private option fields of the command classes by reflection,
    // which needs this package open.
    opens com.cyderel.cli.command to info.picocli, lombok;
    opens com.cyderel.cli.command.download to lombok;


}
