#!/usr/bin/env bash
# Starts the stand-in servers and the app under Robolectric, then writes the screen to
# target/screen.png and prints its texts. Argument: multievent for that flavour.
set -euo pipefail
cd "$(dirname "$0")/.."
profile=()
[ "${1:-}" = multievent ] && profile=(-Pmultievent)
bash stubs/sync-gateway/start.sh
trap 'bash stubs/sync-gateway/stop.sh' EXIT
mvn -B -q test "${profile[@]}" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
