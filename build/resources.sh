#!/usr/bin/env bash
# Resource step of the Maven build (called by exec-maven-plugin in generate-sources):
# unpacks the AARs that dependency:copy-dependencies put in target/aars (classes.jar and
# libs/*.jar into target/classes, res/ merged), runs Debian's aapt on src/main/res, the AARs'
# res/, the manifest and the assets, generates R for the app, the course-components library
# and every AAR package, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r; classes=$target/classes; tcfg=$target/test-classes/com/android/tools
mkdir -p "$gen" "$classes" "$tcfg" "$target/aar" "$base/src/main/assets" "$base/src/main/res"
resargs=(); pkgs=(com.welrovex.jdxkcompoents)
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
rm -rf "$classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resargs[@]}" -A "$base/src/main/assets" -I "$fw" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
cat > "$tcfg/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.welrovex.danke
EOT
