#!/usr/bin/env bash
# Copies the part of src/main/java that is in the build (the pom's app.sources list) into
# target/generated-sources/app, which kotlinc and javac compile.
# Each line of the list: "**" = all of it, "dir/*" = the files of that package only, "dir/**" = with its subpackages,
# "dir/File.java" = one file (a * in it stands for the $$ of generated X$$Y files); a leading "!" leaves the matching files out again.
set -euo pipefail
cd "$(dirname "$0")/../.."
OUT=${OUT:-target/generated-sources/app}
rm -rf "$OUT" && mkdir -p "$OUT"
sel=$(mktemp)
while read -r p; do
  [ -z "$p" ] && continue
  neg=; case "$p" in '!'*) neg=1; p=${p#!};; esac
  case "$p" in
    '**')   files=$(find src/main/java -type f \( -name '*.java' -o -name '*.kt' \));;
    *'/**') files=$(find "src/main/java/${p%/\*\*}" -type f \( -name '*.java' -o -name '*.kt' \) 2>/dev/null || true);;
    *'/*')  files=$(find "src/main/java/${p%/\*}" -maxdepth 1 -type f \( -name '*.java' -o -name '*.kt' \) 2>/dev/null || true);;
    *)      files=$(compgen -G "src/main/java/$p" || true);;
  esac
  if [ -n "$neg" ]; then
    [ -n "$files" ] && grep -vxF -f <(echo "$files") "$sel" > "$sel.2" || true
    [ -n "$files" ] && mv "$sel.2" "$sel"
  else
    [ -n "$files" ] && echo "$files" >> "$sel"
  fi
done < <(tr ' \t' '\n\n' <<< "$*")
sort -u "$sel" | while read -r f; do
  [ -n "$f" ] || continue
  d="$OUT/$(dirname "${f#src/main/java/}")"; mkdir -p "$d"; cp "$f" "$d/"
done
echo "sources: $(find "$OUT" -type f | wc -l) files of src/main/java in the build"
rm -f "$sel"
