#!/usr/bin/env bash
# Hands the unpacked AARs to the build: their classes onto the class paths, their res/ folders
# to Debian's aapt with the app's own. aapt writes R for the app and for each AAR's package, and
# the resources APK that Robolectric reads (target/garagum.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
gen=$t/generated-sources/r
rm -rf "$gen" $t/aar-res
mkdir -p "$gen" $t/classes $t/test-classes $t/aar-res
res=(-S src/main/res)
packages=()
unpack() { # $1: an .aar; prints the folder it is unpacked in
  local dir=$t/aar-unpacked/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q "$1" -d "$dir"; echo "$dir"
}
for aar in $t/aar/*.aar; do
  dir=$(unpack "$aar"); name=$(basename "$dir")
  [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -d $t/classes -x 'META-INF/*' > /dev/null 2>&1
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$t/aar-res/$name"
    # Debian's aapt stops on <id name="…"/>; <item type="id" name="…"/> means the same.
    find "$t/aar-res/$name" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$t/aar-res/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $t/test-aar/*.aar; do
  dir=$(unpack "$aar")
  [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -d $t/test-classes -x 'META-INF/*' > /dev/null 2>&1
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --custom-package com.dalrelix.app --extra-packages "$extra" -F $t/garagum.ap_
