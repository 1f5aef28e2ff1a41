#!/usr/bin/env bash
# Build step: compiles the app's res/ with each unpacked AAR's res/ into R classes and the resource apk
# that Robolectric reads, and puts each AAR's classes.jar contents on the class path.
# Usage: tools/aapt.sh <framework-res.apk>   (run from the project root by Maven after the AARs are unpacked)
set -euo pipefail
framework=$1
out=target
mkdir -p "$out/classes" "$out/aar-test" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  dest="$out/classes"
  case $name in androidx.test*) dest="$out/aar-test";; esac   # brought by Robolectric, tests only
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ "$dest" = "$out/classes" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dornezo.driver
PROPS
