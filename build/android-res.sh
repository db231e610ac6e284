#!/usr/bin/env bash
# Android resources without an Android SDK, with Debian's aapt2 (package aapt).
#   build/android-res.sh <project.basedir> <project.build.directory> <framework resource table> <cloud host:port>
# In : target/aar-files/*.aar (maven-dependency-plugin copy-dependencies), src/main/res,
#      src/main/AndroidManifest.xml, the framework table for aapt2 -I.
# Out: target/aars/<aar>/            unzipped AARs (res/, AndroidManifest.xml, classes.jar, libs/)
#      target/classes/                the AARs' classes (so javac, kotlinc and Surefire see them)
#      target/generated-sources/r/    R.java for the app package and for every AAR package
#      target/aapt/resources.ap_      the linked resource package Robolectric loads
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3; CLOUD_URL=$4
APP_PACKAGE=fr.welmevio.connectedpool
FILES=$OUT/aar-files; AARS=$OUT/aars; WORK=$OUT/aapt; GEN=$OUT/generated-sources/r
AAPT2=${AAPT2:-aapt2}
command -v "$AAPT2" >/dev/null || { echo "android-res: $AAPT2 not found (apt-get install aapt)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res: unzip not found (apt-get install unzip)" >&2; exit 1; }

# 1. unzip the AARs (again only when an .aar is newer than the last run); main AARs' classes go
#    to target/classes, test-only AARs' (target/aar-files-test) to target/test-classes
unpack() { # <dir of .aar files> <AAR folder> <classes destination>
  local files=$1 aars=$2 dest=$3 f d j
  [ -d "$files" ] || return 0
  if [ -f "$aars/.stamp" ] && [ -z "$(find "$files" -name '*.aar' -newer "$aars/.stamp")" ]; then return 0; fi
  rm -rf "$aars"; mkdir -p "$aars" "$dest"
  for f in "$files"/*.aar; do
    [ -f "$f" ] || continue
    d="$aars/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d" -x 'jni/*' 'lint.jar' 'proguard.txt' 'public.txt' 'annotations.zip' 'prefab/*' || true
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
    done
  done
  touch "$aars/.stamp"
}
[ -f "$AARS/.stamp" ] && [ -z "$(find "$FILES" -name '*.aar' -newer "$AARS/.stamp")" ] || rm -rf "$OUT/aapt-libs"
unpack "$FILES" "$AARS" "$OUT/classes"
unpack "$OUT/aar-files-test" "$OUT/aars-test" "$OUT/test-classes"

# 2. aapt2 compile: each AAR's res/ (kept in target/aapt-libs until the AARs change) and the app's res/
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/compiled" "$GEN" "$OUT/aapt-libs"
overlays=()
for d in "$AARS"/*/; do
  d=${d%/}; name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 29 does not know <macro> (material >= 1.6): expand them first (same result)
    if [ ! -f "$OUT/aapt-libs/$name.zip" ]; then
      if grep -rqs '<macro ' "$d/res"/values*/; then python3 "$BASE/build/expand-macros.py" "$d/res"; fi
      "$AAPT2" compile --dir "$d/res" -o "$OUT/aapt-libs/$name.zip"
    fi
    overlays+=(-R "$OUT/aapt-libs/$name.zip")
  fi
done
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$WORK/compiled/app.zip"
# R.string.urlProd, the cloud web API's host, is a build setting (pom.xml: cloud.url)
mkdir -p "$WORK/setting/values"
cat > "$WORK/setting/values/setting.xml" <<XML
<resources><string name="urlProd" translatable="false">$CLOUD_URL</string></resources>
XML
"$AAPT2" compile --dir "$WORK/setting" -o "$WORK/compiled/setting.zip"
assets=()
for a in "$AARS"/*/assets "$BASE/src/main/assets"; do [ -d "$a" ] && assets+=(-A "$a"); done

# 3. aapt2 link: AAR resources as overlays, the app's as the main input -> resources.ap_, the
#    app's R.java and R.txt; then the AARs' R classes from their own R.txt (build/lib-r.py)
link() { # [extra packages]
  "$AAPT2" link -o "$WORK/resources.ap_" \
    -I "$FRAMEWORK" \
    --manifest "$BASE/src/main/AndroidManifest.xml" \
    --auto-add-overlay "${overlays[@]}" "$WORK/compiled/app.zip" "$WORK/compiled/setting.zip" "${assets[@]}" \
    --java "$GEN" --custom-package "$APP_PACKAGE" ${1:+--extra-packages "$1"} \
    --output-text-symbols "$WORK/R.txt" \
    --min-sdk-version 23 --target-sdk-version 34
}
echo "android-res: linking ${#overlays[@]} overlay args (AAR res folders) against $FRAMEWORK"
link ""
missing=$(python3 "$BASE/build/lib-r.py" "$WORK/R.txt" "$GEN" "$AARS"/*/ | grep -vx "$APP_PACKAGE" | paste -sd: - || true)
if [ -n "$missing" ]; then  # AARs with resources but no R.txt: let aapt2 write their (full) R
  echo "android-res: no R.txt in $missing, using aapt2 --extra-packages"; link "$missing"
fi

# 4. where Robolectric finds them (read from the test class path); Robolectric 4.18.1 reads exactly
#    these three keys (org.robolectric.internal.DefaultManifestFactory); assets travel in the .ap_
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$WORK/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res: $(find "$GEN" -name R.java | wc -l) R.java files"
