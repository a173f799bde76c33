#!/bin/sh
# Starts the stand-in server (StandInServer.java) for a person: HTTPS on 127.0.0.1:443 (root),
# data from stubs/data. Usage: stubs/server/run.sh [port] [dataDir]. Stop it with Ctrl-C.
cd "$(dirname "$0")/../.." || exit 1
exec java stubs/server/src/it/taldalor/standin/StandInServer.java "$@"
