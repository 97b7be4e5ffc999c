#!/bin/bash
# The start command: starts the market-data stand-in (stubs/server) on 127.0.0.1:80 and :443 with
# the data in stubs/data, boots the app under Robolectric as a device would, prints the custom
# tab's rows after the first refresh and writes target/main-screen.png. Change a price in
# stubs/data/quotes.csv and run it again: the next refresh shows it.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
