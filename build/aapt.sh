#!/bin/bash
# Runs Debian's aapt over src/main/res (+ the res/ of every unpacked AAR) and writes
# R.java (app + one R per AAR package), a resource apk, and Robolectric's test_config.properties.
# Usage: aapt.sh <basedir> <aar-dir> <gen-dir> <test-classes-dir> ["<aar dir names whose res/ to leave out>"]
set -euo pipefail
BASE=$1; AARS=$2; GEN=$3; TESTCLS=$4; SKIP_RES=" ${5:-} "
FW=/usr/share/android-framework-res/framework-res.apk
TARGET=$BASE/target
mkdir -p "$GEN" "$TESTCLS/com/android/tools"
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
if [ -d "$AARS" ]; then
  for d in "$AARS"/*/; do
    d=${d%/}
    [ -f "$d/AndroidManifest.xml" ] || continue
    if [[ "$SKIP_RES" != *" $(basename "$d") "* ]] && [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
      RES_ARGS+=(-S "$d/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  done
fi
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$BASE/src/main/assets" \
  -I "$FW" -J "$GEN" -F "$TARGET/resources.ap_" "${EXTRA[@]}"
set +x
cat > "$TESTCLS/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.drarotia.pricessdemo
PROPS
