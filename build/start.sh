#!/usr/bin/env bash
# The start command (README "Start"): starts the backend stand-in (stubs/backend) on 127.0.0.1, then
# runs the app under Robolectric from RemoteClockingApplication through MainActivity
# (src/test/java/com/quavalia/remoteclocking/StartRun.kt), prints the visible texts of the screen and
# writes target/start.png.
#   build/start.sh                 a start as it comes (a new device: update check, then intro)
#   build/start.sh '<payload>'     a new device walked to Activate Device, which gets <payload> (an
#                                  activation QR payload) through the debug broadcast
# The host names the code calls (build/hosts) resolve to 127.0.0.1 in the test JVM; the stand-in
# serves HTTP on 8080 and HTTPS on 443 with a certificate that the run trusts (target/start-trust.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
payload=${1:-}
mkdir -p target
jar=stubs/backend/target/backend-stand-in.jar
[ -f "$jar" ] || mvn -B -o -q -f stubs/backend/pom.xml package -DskipTests
log=target/start-backend.log
java -jar "$jar" -port 8080 -tls-port 443 -trust-out target/start-trust.p12 \
  -data stubs/backend/sample-data.json > "$log" 2>&1 &
backend=$!
trap 'kill "$backend" 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q 'listening on https' "$log" && break; sleep 0.2; done
grep -q 'listening on https' "$log" || { cat "$log"; exit 1; }
MAVEN_OPTS=${MAVEN_OPTS:--Xmx3g} mvn -B -o -q -Dstyle.color=never test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.payload="$payload" -Dstart.png="$PWD/target/start.png" -Dstart.truststore="$PWD/target/start-trust.p12"
