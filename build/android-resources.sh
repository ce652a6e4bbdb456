#!/usr/bin/env bash
# Unpacks the Android libraries Maven copied (AAR, apklib), runs aapt to make R for the app and for
# every library package, and writes Robolectric's test_config.properties.
#   build/android-resources.sh        generate-sources: libraries, R, target/resources.ap_
#   build/android-resources.sh test   generate-test-sources: test AARs' classes (target/test-aar-classes),
#                                     test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
T="${BUILD_DIR:-target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ "${1:-}" = test ]; then
  mkdir -p $T/test-classes/com/android/tools
  for aar in $T/test-libs/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/test-aar/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-aar-classes
  done
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalnolin.melody
PROPS
  exit 0
fi

mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/apklib/com/viewpagerindicator
res_dirs=(-S src/main/res)
packages=()
for aar in $T/libs/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for apklib in $T/libs/*.apklib; do
  d=$T/apklib/$(basename "$apklib" .apklib)
  mkdir -p "$d" && unzip -qo "$apklib" -d "$d"
  for name in CirclePageIndicator PageIndicator; do
    cp "$(find "$d/src" -name "$name.java")" $T/generated-sources/apklib/com/viewpagerindicator/
  done
  res_dirs+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f $T/generated-sources/r/com/jalnolin/melody/Manifest.java
