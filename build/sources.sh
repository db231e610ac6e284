#!/usr/bin/env bash
# The app sources that are compiled: src/main/java less the files listed in build/excluded.txt
# (one path per line, relative to src/main/java; '#' starts a comment). Both kotlinc and javac read
# the copy in <out>, so a file left out is left out of both.
#   build/sources.sh <project.basedir> <out>
set -euo pipefail
BASE=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
LIST=$BASE/build/excluded.txt
if [ -n "${INCLUDE_ALL:-}" ] || [ ! -f "$LIST" ]; then
  cp -r "$BASE/src/main/java/." "$OUT/"
else
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$LIST" | grep -v '^$' > "$OUT.list" || true
  (cd "$BASE/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
    | grep -vxFf "$OUT.list" | while read -r f; do mkdir -p "$OUT/$(dirname "$f")"; cp "$f" "$OUT/$f"; done)
  echo "sources: $(find "$OUT" -type f | wc -l) files compiled, $(wc -l < "$OUT.list") left out (build/excluded.txt)"
fi
