#!/usr/bin/env bash
# Compiles the whole tree (every file under src/main/java, not only the build's compile set) into a scratch
# folder and prints javac's errors, then the count per file. Run after one `mvn compile` (it needs the
# unpacked AARs and R). Usage: tools/tree-errors.sh [-s]   (-s: the counts only)
set -uo pipefail
cd "$(dirname "$0")/.."
out=$(mktemp -d)
[ -f target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] ||
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > /dev/null
find src/main/java target/generated-sources/r -name '*.java' > "$out/files"
javac -nowarn -encoding UTF-8 -proc:none -Xmaxerrs 100000 -d "$out/classes" \
  -cp "target/classes:$(cat target/classpath.txt)" @"$out/files" > "$out/log" 2>&1
[ "${1:-}" = "-s" ] || grep -v '^Note:' "$out/log"
echo "== errors per file"
grep -oE '^[^ :]+\.java:[0-9]+: error' "$out/log" | cut -d: -f1 | sort | uniq -c | sort -rn
grep -E '^[0-9]+ errors?$' "$out/log" || echo "no errors"
rm -rf "$out"
