#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR dependencies ($1: main,
# $2: test) into target/, then has Debian's aapt build R and the resource package target/app.ap_.
set -euo pipefail
out=target
rm -rf $out/aar && mkdir -p $out/aar $out/classes $out/test-classes $out/r
res=() pkgs=()
for aar in $1; do
  d=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d $out/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id> tag, nor the API 31 attr android:lStar.
    find "$d/res" -name 'values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $2; do
  unzip -p "$aar" classes.jar > $out/aar/test.jar && unzip -q -o $out/aar/test.jar -d $out/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $out/r -F $out/app.ap_
javac -nowarn -d $out/classes $(find $out/r -name R.java)
