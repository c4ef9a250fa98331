#!/bin/bash
# Stops the Parse Server that start.sh started (by the PID in server.pid), and nothing else.
cd "$(dirname "$0")"
[ -f server.pid ] || { echo "no server.pid: nothing to stop"; exit 0; }
pid=$(cat server.pid)
if kill -0 "$pid" 2> /dev/null && grep -q 'server.js' "/proc/$pid/cmdline" 2> /dev/null; then
    kill "$pid"
    for _ in $(seq 50); do
        kill -0 "$pid" 2> /dev/null || break
        sleep 0.2
    done
    kill -0 "$pid" 2> /dev/null && kill -9 "$pid"
    echo "Parse Server (PID $pid) stopped"
fi
rm -f server.pid
