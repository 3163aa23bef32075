#!/bin/bash
# Starts the Eclipse IDE (Eclipse 4.34 from Maven Central) with the library, the stand-in fragment
# and the example, on a workspace holding the sample project: scripts/start.sh [workspace folder]
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/env.sh
"$MVN" -B -q install -DskipTests
WS=$(mkdir -p "${1:-target/workspace}" && cd "${1:-target/workspace}" && pwd)
E=runtime/target/eclipse
scripts/mkconfig.sh $E/plugins $E/configuration
if [ ! -d "$WS/sample" ]; then
  # the workspace takes up only projects in its saved tree: create and save the project once
  cp -r example/sample "$WS/sample"
  java -cp $E/plugins/org.eclipse.osgi-*.jar scripts/ImportSample.java $E/configuration "$WS"
fi
cd $E
exec ${XVFB[@]+"${XVFB[@]}"} java -jar plugins/org.eclipse.osgi-*.jar -configuration configuration \
  -data "$WS" -consoleLog -clean
