#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator on a 176x208 screen. Without a DISPLAY it runs
# under xvfb-run (apt-get install xvfb).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CMD=(java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main --resizableDevice 176 208 hotdog)
if [ -n "${DISPLAY:-}" ]; then exec "${CMD[@]}"; else exec xvfb-run -a -s "-screen 0 640x480x24" "${CMD[@]}"; fi
