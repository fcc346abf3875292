#!/bin/sh
# Runs the Cyderel CLI as the named module cyderel.cli: sh cyderel-cli.sh <cert|p12|driver> [options]
# Run it from this bin folder: cert and p12 write the keystore to ../cyderel and ../cyderel.jks
# (relative to the working directory) unless -K is given; driver keeps its cache in ./local-cache.
# maven-model-builder and maven-artifact each share a package with maven-model and
# maven-repository-metadata, which two modules may not do, so they are patched into those modules.
LIB="$(dirname "$0")/../lib"
exec java -p "$LIB" --add-modules ALL-MODULE-PATH \
  --patch-module maven.model="$LIB/patch/maven-model-builder.jar" \
  --patch-module maven.repository.metadata="$LIB/patch/maven-artifact.jar" \
  -m cyderel.cli/com.cyderel.cli.command.CommandRunner "$@"
