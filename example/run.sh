#!/usr/bin/env bash
# Runs the library's short example: starts the stand-ins from stubs/ on this machine, points the
# library's settings at them and runs ExampleActivity under Robolectric.
set -eu
cd "$(dirname "$0")/.."
port="${EXAMPLE_PORT:-8089}"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
java -cp "target/classes:$(cat target/classpath.txt)" standin.StandIns "$port" example-key example-secret stubs/creatives &
standins=$!
trap 'kill $standins' EXIT
for i in $(seq 50); do (echo > "/dev/tcp/localhost/$port") 2>/dev/null && break; sleep 0.2; done
mvn -q -B -Pexample test -Devvario.sdk.url="http://localhost:$port/sessions" -Dexample.adserver.url="http://localhost:$port/ads"
