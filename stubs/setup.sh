#!/usr/bin/env bash
# Sets up, idempotently and as root, what the build, the tests and the program need on this machine:
# Debian packages, and the stand-ins of stubs/ (see README, "Stand-ins"). Safe to run again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
. "$here/lib.sh"
need maven openjdk-17-jdk-headless xvfb xauth libgtk-3-0 fonts-dejavu-core
for parte in "$here"/*/setup.sh; do
	[ -f "$parte" ] || continue
	bash "$parte"
done
