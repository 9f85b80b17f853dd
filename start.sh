#!/usr/bin/env bash
# Starts the stand-in backend (stubs/backend) and the app under Robolectric (AppStart).
set -euo pipefail
cd "$(dirname "$0")"
java stubs/backend/Backend.java "${QY_BACKEND_PORT:-8787}" &
backend=$!
trap 'kill $backend' EXIT
sleep 3
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
