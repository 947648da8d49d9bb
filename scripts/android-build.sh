#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. puts the classes of the support-library AARs (provided scope) into target/classes and
#     those of Robolectric's AARs (test scope) into target/test-classes;
#  2. aapt makes com.fenvato.R and the resource package from src/main/res;
#  3. writes Robolectric's test_config.properties, which points at that package.
set -euo pipefail
base=$1
out=$base/target
for scope in provided test; do
  dest=$out/classes
  [ "$scope" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for aar in "$out"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$out/aar-classes.jar"
    (cd "$dest" && jar xf "$out/aar-classes.jar" && rm -rf META-INF)
  done
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.fenvato
PROPS
