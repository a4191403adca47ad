#!/bin/bash
# The start command: maps the server's host names to this machine, then starts the stand-in server and the
# app under Robolectric (src/test/java/ru/talvovan/saharprom/StartApp.java). Usage: bash start.sh [login password]
set -e
cd "$(dirname "$0")"
bash stubs/server/hosts.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlogin="$1" -Dpassword="$2"
