#!/usr/bin/env bash
# Does here what the Android Gradle plugin does for a device build: fetches Capacitor's Android
# library sources from npm, unpacks the AARs that Maven copied (classes into target/classes),
# and links the app's, Capacitor's and the AARs' resources with Debian's aapt into the resource
# package that Robolectric loads, writing the R classes that Capacitor and the libraries read.
# Usage: android-resources.sh TARGET_DIR CAPACITOR_VERSION (run from the project root).
set -euo pipefail
target=$1
capacitor_version=$2
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/android

if [ ! -d "$target/capacitor/package" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target/capacitor" && npm pack --silent "@capacitor/android@$capacitor_version" >/dev/null \
    && tar xzf "capacitor-android-$capacitor_version.tgz")
fi
capacitor=$target/capacitor/package/capacitor/src/main

rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$target/classes" "$target/generated-sources/r"

res_dirs=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aar/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name=…/> short form.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done

# Framework attributes newer than Debian's framework-res, given before it.
aapt package -f -x -M tools/framework-extra/AndroidManifest.xml -S tools/framework-extra/res \
  -F "$out/framework-extra.apk"

cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$out/framework-extra.apk" -I "$framework" \
  "${res_dirs[@]}" \
  -A "$out/assets" \
  -J "$target/generated-sources/r" \
  -F "$out/resources.ap_" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
