#!/usr/bin/env bash
# Starts the app here: the stand-in server (stubs/server.py) on a free port of 127.0.0.1, then
# MainActivity under Robolectric (src/test/java/com/jaldeza/app/AppLauncher.kt), pointed at the server
# by the catedral.server setting. Prints what the first screen shows; writes target/app-start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
mkdir -p target
python3 stubs/server.py --port "$PORT" > target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 1 50); do
  python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$PORT/wp-json/sonora-plaza/v1/home')" 2>/dev/null && break
  sleep 0.2
done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dcatedral.server="http://127.0.0.1:$PORT" -Dsurefire.useFile=false "$@"
echo "Stand-in server log: target/stub-server.log"
