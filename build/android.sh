#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the Android libraries that the dependency plugin
# copied to target/libs, puts their classes on the class path, and runs Debian's aapt once for R
# and the resource APK that Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/libs/aar" "$T/libs/pulltorefresh" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"
res=(); pkgs=()
jar_in() { # the classes of jar $1 into folder $2; unzip's 11 only says that there was no META-INF to leave out
  unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
}
add_res() { # $1 = library folder with res/ and AndroidManifest.xml
  if [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ]; then
    res+=(-S "$1/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$1/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for f in "$T"/libs/main/*.aar; do
  d=$T/libs/aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && jar_in "$j" "$T/classes"
  done
  add_res "$d"
done
for f in "$T"/libs/test/*.aar; do
  d=$T/libs/aar/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  jar_in "$d/classes.jar" "$T/test-classes"
done
p=$T/libs/pulltorefresh
mkdir -p "$p" && unzip -q -o "$T"/libs/main/*pulltorefresh*.apklib -d "$p"
# android.util.FloatMath is gone since API 23.
sed -i -e '/import android.util.FloatMath;/d' -e 's/FloatMath\.floor(/(float) Math.floor(/g' \
  "$p/src/com/handmark/pulltorefresh/library/PullToRefreshWebView.java"
add_res "$p"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res[@]}" \
  "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=quavatra.qh.com.quavatra
PROPS
