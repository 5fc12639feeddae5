#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, and has Debian's aapt make R
# (the app's and each AAR's package) and target/resources.ap_ for Robolectric.
set -e
rm -rf target/aar && mkdir -p target/aar target/generated-sources/r
for f in target/aars/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "target/aar/$n"; unzip -qo "$f" -d "target/aar/$n"
done
S=; P=
for d in target/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "${P#:}"
