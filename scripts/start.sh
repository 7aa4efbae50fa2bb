#!/usr/bin/env bash
# Starts the app in Robolectric, its host here, and clicks the views named, in order.
# Usage: scripts/start.sh [--media FOLDER] [VIEW_ID_NAME ...]
#   e.g. scripts/start.sh freetrialbutton
# Prints the activity on screen after each step and writes target/screens/step-N.png.
set -euo pipefail
cd "$(dirname "$0")/.."
media=""
if [ "${1:-}" = "--media" ]; then media=$(realpath "$2"); shift 2; fi
steps=$(IFS=,; echo "$*")
mvn -q -B test -Dtest=KioskStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dkiosk.steps="$steps" -Dkiosk.media="$media" 2>&1 | grep -E '^step |ERROR|FAIL|Exception' || true
