#!/usr/bin/env bash
# Starts the two stand-in servers on 127.0.0.1, then the program in a MicroEmulator window pointed at them.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/emulator.cp
HTTP_PORT=${HTTP_PORT:-8080}
SOCKET_PORT=${SOCKET_PORT:-11886}
java -cp target/test-classes HttpStub "$HTTP_PORT" src/main/resources & http=$!
java -cp target/test-classes SocketServer "$SOCKET_PORT" & socket=$!
trap 'kill $http $socket 2>/dev/null' EXIT
sed -e "s|^Server-Url: .*|Server-Url: http://127.0.0.1:$HTTP_PORT/|" \
    -e "s|^Socket-Host: .*|Socket-Host: 127.0.0.1|" -e "s|^Socket-Port: .*|Socket-Port: $SOCKET_PORT|" \
    target/citymap.jad > target/local.jad
java -cp "$(cat target/emulator.cp)" org.microemu.app.Main target/local.jad
