#!/usr/bin/env bash
# Run by Maven (generate-sources): installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied, links all resources with Debian's aapt into target/resources.apk,
# writes R.java for Capacitor and androidx, and tells Robolectric where the linked app is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
npm ci --silent

S=(-S src/main/res -S $CAP/res)
for f in "$T"/aar/*.aar "$T"/test-aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  [ -d "$d/res" ] && S+=(-S "$d/res")
  # aapt 10 links the <id name="x"/> shorthand only in its long form.
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' "$d/res/values/values.xml"
  case $f in */test-aar/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  unzip -qo "$d/classes.jar" -d "$out"
done

# android:lStar (API 31) is missing from Debian's framework-res: a tiny "android" package adds it.
L=$T/lstar && mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/attrs.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L/lstar.apk 2> $T/aapt.log || { cat $T/aapt.log; exit 1; }

rm -rf $T/assets $T/generated-sources/r && mkdir -p $T/assets $T/generated-sources/r
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $L/lstar.apk "${S[@]}" \
  -A $T/assets -F $T/resources.apk -J $T/generated-sources/r --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  2> $T/aapt.log || { cat $T/aapt.log; exit 1; }
# The app's own R.java is committed with its ids.
rm $T/generated-sources/r/work/seelive/photos/R.java

mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/assets" "$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
