#!/usr/bin/env bash
# Starts the app in Robolectric, its host here, and clicks the views named, in order.
# Usage: scripts/start.sh [--media FOLDER] [--set KEY=VALUE ...] [--drive FOLDER] [--account NAME ...]
#                         [--webdav FOLDER] [--nextcloud FOLDER] [--pcloud FOLDER] [STEP ...]
#   A step is a view's id name to click, wait:SECONDS, swipe:left, swipe:right, tap:X,Y
#   (fractions of the screen) or another step README names, e.g. scripts/start.sh freetrialbutton
# Prints the activity on screen after each step and writes target/screens/step-N.png.
set -euo pipefail
cd "$(dirname "$0")/.."
media=""
settings=""
drive=""
webdav=""
nextcloud=""
pcloud=""
accounts=""
while [ $# -gt 0 ]; do
  case "$1" in
    --media) media=$(realpath "$2"); shift 2 ;;
    --set) settings="$settings,$2"; shift 2 ;;
    --drive) drive=$(realpath "$2"); shift 2 ;;
    --webdav) webdav=$(realpath "$2"); shift 2 ;;
    --nextcloud) nextcloud=$(realpath "$2"); shift 2 ;;
    --pcloud) pcloud=$(realpath "$2"); shift 2 ;;
    --account) accounts="$accounts,$2"; shift 2 ;;
    *) break ;;
  esac
done
steps="$*"
mvn -q -B test -Dtest=KioskStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dkiosk.steps="$steps" "-Dkiosk.media=$media" "-Dkiosk.settings=$settings" \
  "-Dkiosk.nextcloud=$nextcloud" "-Dkiosk.pcloud=$pcloud" \
  "-Dkiosk.drive=$drive" "-Dkiosk.webdav=$webdav" "-Dkiosk.accounts=$accounts" 2>&1 | grep -E '^step |^--account |ERROR|FAIL|Exception' || true
