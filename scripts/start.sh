#!/usr/bin/env bash
# Runs the applet's own main, or the jshell script given, with the card stand-in in the virtual
# reader; CARD_VERSION=1 puts a V1 card in.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -q -B compile
java -Dcard.version="${CARD_VERSION:-2}" -cp target/classes card.IdentityCard &
trap "kill $!" EXIT
sleep 2
if [ -n "$1" ]; then
    DISPLAY=:99 jshell --class-path target/classes "$1"
else
    DISPLAY=:99 java -cp target/classes jalderio.jio.webcomponents.ZFApplet
fi
