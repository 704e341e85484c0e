#!/usr/bin/env bash
# Starts the stand-in servers from stubs/, runs the whole test suite, then stops them.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/frameserver/FrameServer.java 8765 & frames=$!
java stubs/photosearch/PhotoSearchServer.java 8766 & search=$!
trap 'kill $frames $search 2>/dev/null || true' EXIT
for port in 8765 8766; do
    for _ in $(seq 1 60); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.5; done
done
mvn -B test "$@"
