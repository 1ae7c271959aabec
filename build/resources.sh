#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path (Robolectric's own into test-classes),
# compiles the app's, Capacitor's and the AARs' resources with Debian's aapt into the resource
# APK that Robolectric reads, and generates the libraries' R classes. The app's R.java stays.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/aapt $T/generated-sources/r
mkdir -p $T/aar $T/aapt/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  case $name in androidx.test.*) out=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out; fi
  done
  if [ $out = $T/test-classes ] || [ ! -d "$dir/res" ]; then continue; fi
  # aapt knows API 29: AAPT2's <id/> tag, android:lStar and values-v31 are beyond it.
  case $name in androidx.core.core-splashscreen-*) rm -rf "$dir/res/values-v31" ;; esac
  find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/aapt/assets/
# aapt rejects the specialUse foreground service type; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -M $T/aapt/AndroidManifest.xml "${res[@]}" \
  -A $T/aapt/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/aapt/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/aapt/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
