#!/bin/bash
# writes /work/notes/FANIN.md: error files whose errors exclude the most other files from the build
{
echo "# FANIN (coordinator, $(date +%H:%M)): files whose compile errors keep the MOST other files out of the build"
echo "Fix these first (few errors each, huge effect). n = files that transitively import it; e = its errors."
echo "Source: the shared compile loop's last result. Owners: C/E files -> CE; B/D/F files -> S; others -> their part."
echo
python3 /work/fanin.py | awk '$2+0 <= 30' | head -30 | while read n e f; do
  echo "## $f  (n=$n, e=$e)"; echo '```'
  { grep -A1 "src/$f:" /work/.devc/shared/javac.log; grep -A1 "src/$f:" /work/.devc/shared/kotlin.log; } | grep -v '^--' | sed 's#/work/.devc/shared/src/##' | head -8 | cut -c1-200
  echo '```'
done
} > /work/notes/FANIN.md
python3 /work/need.py > /work/need.txt.tmp && mv /work/need.txt.tmp /work/need.txt
for n in meet1 meet2 k core h i ej fgmn; do python3 /work/owner.py --list $n > /work/need-$n.txt; done
