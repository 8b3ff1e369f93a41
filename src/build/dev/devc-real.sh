#!/usr/bin/env bash
# Dev compile (not part of the project): compiles the pom's app.sources list plus extra patterns
# into /work/.devc/NAME, reporting kotlinc and javac errors. Usage:
#   /work/devc.sh NAME [pattern ...]      patterns like in the pom: dir/*  dir/**  dir/File.java  !...
# Also reads extra patterns from /work/.devc/NAME.list if it exists.
# Output: /work/.devc/NAME/kotlin.log, javac.log, and a summary of errors per file (errors.txt).
set -uo pipefail
NAME=$1; shift
M=${M:-/work/main}; D=/work/.devc/$NAME; R=~/.m2/repository
mkdir -p "$D"; rm -rf "$D/src" "$D/kout" "$D/jout" "$D/kt-out"; mkdir -p "$D/kout" "$D/jout"
pom=$(python3 -c "import re;s=open('$M/pom.xml').read();print(re.search(r'<app.sources>(.*?)</app.sources>',s,re.S).group(1))")
extra=""; [ -f "/work/.devc/$NAME.list" ] && extra=$(cat "/work/.devc/$NAME.list")
cd $M && OUT="$D/src" bash src/build/sources.sh "$pom $extra $*" | tail -1
# R classes (cached on res content)
h=$(cd $M && find src/main/res src/main/AndroidManifest.xml -type f -printf '%p %s %T@\n' | sort | md5sum | cut -c1-12)
if [ ! -f "/work/.devc/r-$h/ok" ]; then
  RD=/work/.devc/r-$h.tmp$$; rm -rf $RD; mkdir -p $RD/java $RD/classes
  res=(-S src/main/res); pkgs=(com.belrazo.mepsdk com.belrazo.core com.belrazo.cards)
  for d in target/aars/*/; do [ -d "$d/res" ] && res+=(-S "$d/res"); [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); done
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -I target/android-shim.apk "${res[@]}" -J $RD/java --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $RD/res.ap_ 2>&1 | grep -v -e 'ResourceType W' -e '01010647' | head -30
  find $RD/java -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs; s/\n\s*\n/\n/g' {} +
  javac -nowarn -d $RD/classes $(find $RD/java -name R.java) 2>&1 | tail -5 && touch $RD/ok
  if [ -f /work/.devc/r-$h/ok ]; then rm -rf $RD; else rm -rf /work/.devc/r-$h; mv $RD /work/.devc/r-$h; fi
fi
RC=/work/.devc/r-$h/classes
CP="$(cat $M/target/cp.txt):/work/.devc/aarclasses:$RC"
KCP=$(ls $R/org/jetbrains/kotlin/kotlin-compiler-embeddable/2.2.21/*.jar $R/org/jetbrains/kotlin/kotlin-stdlib/2.2.21/*.jar $R/org/jetbrains/kotlin/kotlin-script-runtime/2.2.21/*.jar $R/org/jetbrains/kotlin/kotlin-reflect/1.6.10/*.jar $R/org/jetbrains/kotlin/kotlin-daemon-embeddable/2.2.21/*.jar $R/org/jetbrains/intellij/deps/trove4j/1.0.20200330/*.jar $R/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.10.2/*.jar $R/org/jetbrains/annotations/13.0/*.jar | tr '\n' ':')
find "$D/src" $M/stubs -name '*.kt' -o -name '*.java' > "$D/all.txt" 2>/dev/null
if grep -q '\.kt$' "$D/all.txt"; then
  # kotlinc fails as a whole on one error: set failing .kt files aside (up to 4 rounds) so that javac
  # sees the Kotlin classes that do compile; kotlin.log keeps the first round's errors
  mkdir -p "$D/kt-out"; : > "$D/kotlin.log"; rm -f "$D"/kotlin.*.log
  for round in 1 2 3 4 5 6 7 8 9 10; do
    rm -rf "$D/kout"; mkdir -p "$D/kout"
    java -Xmx6g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 \
      -Xnullability-annotations=@android.annotation:warn -nowarn -cp "$CP" -d "$D/kout" \
      "$D/src" $( [ -d $M/stubs ] && echo $M/stubs ) > "$D/kotlin.$round.log" 2>&1
    rc=$?
    if [ $rc != 0 ] && ! grep -q 'error:' "$D/kotlin.$round.log"; then  # crashed (memory?): once more
      sleep 20; rm -rf "$D/kout"; mkdir -p "$D/kout"
      java -Xmx6g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 \
        -Xnullability-annotations=@android.annotation:warn -nowarn -cp "$CP" -d "$D/kout" \
        "$D/src" $( [ -d $M/stubs ] && echo $M/stubs ) > "$D/kotlin.$round.log" 2>&1; rc=$?
    fi
    [ $round = 1 ] && cp "$D/kotlin.$round.log" "$D/kotlin.log"
    [ $rc = 0 ] && break
    bad=$(grep -oE "^$D/src/[^:]+\.kt" "$D/kotlin.$round.log" | sort -u)
    [ -z "$bad" ] && break
    for f in $bad; do mkdir -p "$D/kt-out/$(dirname "${f#$D/src/}")"; mv "$f" "$D/kt-out/${f#$D/src/}"; done
  done
  echo "kotlinc: first round $(grep -c 'error:' "$D/kotlin.log") errors; set aside $(find "$D/kt-out" -name '*.kt' | wc -l) .kt files; final exit $rc"
else : > "$D/kotlin.log"; fi
PP="$R/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar"
grep '\.java$' "$D/all.txt" > "$D/java.txt"
if [ -s "/work/.devc/$NAME.stubexcl" ]; then grep -vxF -f <(sed "s#^#$M/stubs/#" "/work/.devc/$NAME.stubexcl") "$D/java.txt" > "$D/java.tmp"; mv "$D/java.tmp" "$D/java.txt"; fi
javac -J-Xmx6g -encoding UTF-8 -nowarn -XDshould-stop.ifError=FLOW -Xmaxerrs 100000 -processorpath "$PP" -cp "$CP:$D/kout" -d "$D/jout" @"$D/java.txt" > "$D/javac.log" 2>&1
echo "javac: exit $?, $(grep -c ': error:' "$D/javac.log") errors"
{ grep -oE '^(/[^:]+\.(kt|java)):[0-9]+:[0-9]+: error' "$D/kotlin.log" | sed 's/^error: //'; grep -oE '^/[^:]+\.java:[0-9]+: error' "$D/javac.log"; } \
  | sed -E "s#^$D/src/##; s#^$M/##; s#:[0-9]+(:[0-9]+)?: error##" | sort | uniq -c | sort -rn > "$D/errors.txt"
echo "files with errors: $(wc -l < "$D/errors.txt")  (see $D/errors.txt, kotlin.log, javac.log)"
