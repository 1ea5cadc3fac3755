#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom (generate-sources):
# unpacks the AARs that the pom copied to target/libs, puts their classes on the class paths,
# and links all resources with Debian's aapt into target/app.apk, which Robolectric loads.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/r" "$t/assets"
mkdir -p "$t/aar" "$t/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for lib in "$t"/libs/*; do
  name=$(basename "$lib")
  if [[ $name == *.jar ]]; then unzip -qo "$lib" -d "$t/classes"; continue; fi
  dir=$t/aar/${name%.aar}
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 reads the framework of API 29: it lacks what is newer, and aapt2's <id name=".."/>.
  rm -rf "$dir"/res/values-v31
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
# android:dataExtractionRules (API 31) is unknown to that framework; Robolectric reads the full manifest.
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" \
  --custom-package com.getcapacitor.android --extra-packages "$packages" -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=app.belmeren.wallet
CONFIG
