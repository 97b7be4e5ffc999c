#!/bin/bash
# Unpacks the AAR libraries, puts their classes on the class paths, and generates R.java for the
# app and every AAR plus the resource package that Robolectric reads. $1: the build folder.
set -e
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
args=(); pkgs=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
for f in $T/aar-test-files/*.aar; do
  [ -e "$f" ] || continue
  mkdir -p $T/test-classes; unzip -p "$f" classes.jar > $T/tmp-classes.jar; unzip -qo $T/tmp-classes.jar -d $T/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fendarex.market
P
