#!/usr/bin/env bash
# Starts the stand-in backend (stubs/backend) and the app under Robolectric (AppStart).
set -euo pipefail
cd "$(dirname "$0")"
port=${QY_BACKEND_PORT:-8787}
java stubs/backend/Backend.java "$port" &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
