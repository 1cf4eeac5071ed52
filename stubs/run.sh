#!/usr/bin/env bash
# Starts the program: the chat server (prosody), then the backend replacement and the launcher
# activity under Robolectric (stubs/server/backend/RunApp.java), printing the screen it reaches.
set -e
cd "$(dirname "$0")/.."
bash stubs/xmpp/start.sh
mvn -q -B test -Dtest=backend.RunApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false | grep -v '^\[' || true
