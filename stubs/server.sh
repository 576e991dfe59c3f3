#!/bin/bash
# Starts/stops the stand-in for the show's catalog/cover/stream servers (StubServer.java) on 127.0.0.1:443.
# Usage: stubs/server.sh start|stop   (pid, log, keystore and trust store in <root>/target/stubs)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$ROOT/target/stubs
PID=$DIR/server.pid
case "${1:-}" in
  start)
    mkdir -p "$DIR"
    if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then exit 0; fi
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "port 443 already in use" >&2; exit 1; fi
    nohup java "$ROOT/stubs/StubServer.java" "$ROOT" > "$DIR/server.log" 2>&1 &
    echo $! > "$PID"
    # Ready when the port answers; give up after 60 s or if the server died.
    for _ in $(seq 600); do
      if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
      kill -0 "$(cat "$PID")" 2>/dev/null || { cat "$DIR/server.log" >&2; rm -f "$PID"; exit 1; }
      sleep 0.1
    done
    echo "stub server did not start" >&2; exit 1 ;;
  stop)
    if [ -f "$PID" ]; then
      P=$(cat "$PID"); kill "$P" 2>/dev/null || true
      for _ in $(seq 100); do kill -0 "$P" 2>/dev/null || break; sleep 0.1; done   # until the port is free
      rm -f "$PID"
    fi ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
