#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/libs: their classes.jar and libs/*.jar go to
# target/classes (the class path), and their res/ folders are compiled with the app's by Debian's
# aapt into R.java (target/generated-sources/r) and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
libs="$target/aar/libs"
rm -rf "$target/aar/exploded" "$target/generated-sources/r"
mkdir -p "$target/aar/exploded" "$target/classes" "$target/generated-sources/r"
res=()
for aar in $(cd "$libs" && find . -name '*.aar' | sort); do
  dir="$target/aar/exploded/$(echo "${aar#./}" | tr '/' '_')"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$libs/$aar")
  for lib in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$lib" ]; then (cd "$target/classes" && jar xf "$lib" && rm -rf META-INF); fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
