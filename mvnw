#!/usr/bin/env bash
# Runs Maven 3.9 (Tycho needs it), fetched from Maven Central into .mvn-dist/ by the system Maven
# on first use, run outside the project so that it does not load Tycho.
set -e
dir="$(cd "$(dirname "$0")" && pwd)/.mvn-dist"
if [ ! -x "$dir/apache-maven-3.9.11/bin/mvn" ]; then
	mkdir -p "$dir"
	(cd "$dir" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
		-Dartifact=org.apache.maven:apache-maven:3.9.11:zip:bin -DoutputDirectory="$dir")
fi
exec "$dir/apache-maven-3.9.11/bin/mvn" "$@"
