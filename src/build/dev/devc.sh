#!/usr/bin/env bash
# Dev compile (not part of the project). The machine is shared: one loop (/work/devc-loop.sh) compiles
# the whole tree again and again into /work/.devc/shared; this waits for the next full compile that
# STARTED after you called it (so it includes your edits), then copies its results to /work/.devc/NAME/.
# Usage: /work/devc.sh NAME     -> /work/.devc/NAME/errors.txt, kotlin.log, javac.log
NAME=${1:?name}; D=/work/.devc/$NAME; mkdir -p "$D"
t=$(date +%s)
pgrep -f devc-loop.sh >/dev/null || { echo "devc loop not running; ask the coordinator"; exit 1; }
while :; do
  s=$(cat /work/.devc/shared.start-of-last-done 2>/dev/null || echo 0)
  [ "$s" -ge "$t" ] && break
  sleep 10
done
cp /work/.devc/shared/errors.txt /work/.devc/shared/kotlin.log /work/.devc/shared/javac.log /work/.devc/shared/summary.txt "$D/" 2>/dev/null
cat "$D/summary.txt"; echo "(full compile started $(date -d @$s +%H:%M:%S)); see $D/errors.txt, kotlin.log, javac.log"
