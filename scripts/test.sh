#!/usr/bin/env bash
# Builds the project and runs its tests with the PC/SC service, the virtual reader and a display.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup.sh
DISPLAY=:99 mvn -B test
