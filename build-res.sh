#!/bin/sh
# Resources for the Maven build (no Gradle). Unpacks each AAR that copy-dependencies put in AAR_DIR
# and puts its classes into CLASSES_DIR; with RES_APK and R_DIR, also lets Debian's aapt make R (for
# the app and each AAR's package) and the resource apk that Robolectric loads.
# Usage: build-res.sh AAR_DIR CLASSES_DIR [RES_APK R_DIR]
set -e
A=$1; CLASSES=$2; APK=$3; RDIR=$4
mkdir -p "$CLASSES"
S=""
for f in "$A"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$CLASSES"
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/>; <item type="id" name="x"/> declares the same id
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $d/res"
  fi
done
[ -n "$APK" ] || exit 0
mkdir -p "$RDIR"
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A"/*/AndroidManifest.xml | sort -u | tr '\n' ':')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$RDIR" --extra-packages "${PKGS}androidx.media" -F "$APK"
