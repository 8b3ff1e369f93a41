#!/usr/bin/env bash
echo '**' > /work/.devc/shared.list
while :; do
  s=$(date +%s)
  /work/devc-real.sh shared > /work/.devc/shared.out 2>&1
  cp /work/.devc/shared.out /work/.devc/shared/summary.txt
  echo $s > /work/.devc/shared.start-of-last-done
  /work/fanin-report.sh 2>/dev/null
done
