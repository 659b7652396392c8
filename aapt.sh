#!/bin/sh
# generate-sources step (run by exec-maven-plugin): unpack the AARs that
# dependency:copy-dependencies put in $T/aar, merge their classes into
# $T/aar-classes, link all resources with aapt (R.java for the app and for every
# AAR package with a non-empty R.txt, plus a resource package), and write
# Robolectric's com/android/tools/test_config.properties.
set -eu
B=$1; T=$2; PKG=$3   # ${project.basedir} ${project.build.directory} app package
FW=/usr/share/android-framework-res/framework-res.apk   # apt: android-framework-res (API 29)
rm -rf "$T/aar-x" "$T/aar-classes" "$T/generated-sources/r" "$T/aapt"
mkdir -p "$T/aar-x" "$T/aar-classes" "$T/generated-sources/r" "$T/aapt/config/com/android/tools"
S=; X=:unity.mentions.libs.apl.com.aplmentions:com.syrenor.libs.notifications.unity   # own packages that use R unqualified
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/aar-classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the short <id name="x"/> form that newer AARs contain
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    X="$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf "$T/aar"   # copy-dependencies re-copies next run; no stale versions linger
# first -S wins: app res, then the AARs' res as overlays
aapt package -f -m --auto-add-overlay -I "$FW" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $S --extra-packages "${X#:}" \
  -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"
cat > "$T/aapt/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$PKG
PROPS
