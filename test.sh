#!/bin/bash
# Builds the app and runs its tests against the local Parse Server, which it starts first.
set -e
cd "$(dirname "$0")"
bash server/start.sh
mvn -B test "$@"
