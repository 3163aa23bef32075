#!/bin/bash
# Builds the library, the stand-in fragment and the example, and runs the tests inside the
# workbench: scripts/build.sh [maven goals and options]   (default: install)
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/env.sh
exec ${XVFB[@]+"${XVFB[@]}"} "$MVN" -B "${@:-install}"
