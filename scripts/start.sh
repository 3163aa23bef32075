#!/bin/bash
# Starts the Eclipse IDE (Eclipse 4.34 from Maven Central) with the library, the stand-in fragment
# and the example, on a workspace holding the sample project: scripts/start.sh [workspace folder]
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/env.sh
"$MVN" -B -q install -DskipTests
WS=$(mkdir -p "${1:-target/workspace}" && cd "${1:-target/workspace}" && pwd)
if [ ! -d "$WS/sample" ]; then
  # a project folder that the workspace's project list names is taken up at the first start
  cp -r example/sample "$WS/sample"
  mkdir -p "$WS/.metadata/.plugins/org.eclipse.core.resources/.projects/sample"
fi
E=runtime/target/eclipse
scripts/mkconfig.sh $E/plugins $E/configuration
cd $E
exec ${XVFB[@]+"${XVFB[@]}"} java -jar plugins/org.eclipse.osgi-*.jar -configuration configuration \
  -data "$WS" -consoleLog -clean
