#!/bin/sh
# Stops the stand-in started by start.sh (the pid in server.pid).
cd "$(dirname "$0")"
[ -f server.pid ] || { echo "not running (no server.pid)"; exit 0; }
kill "$(cat server.pid)" 2>/dev/null && echo "stopped pid $(cat server.pid)" || echo "pid $(cat server.pid) was not running"
rm -f server.pid
