#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin
# copied into target/aar-test (all) and target/aar-main (the app's), puts their classes into
# target/classes or target/test-classes, and builds with Debian's aapt the resource package (.ap_)
# and the R classes of the libraries. Robolectric finds the result through
# com/android/tools/test_config.properties.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pacchetti=()
for a in "$t/aar-test"/*.aar; do
  dest="$t/test-classes"; [ -f "$t/aar-main/$(basename "$a")" ] && dest="$t/classes"
  d="$t/aar/$(basename "$a" .aar)"
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Debian's aapt (Android 10) does not know android:lStar, nor <id name="x"/> in values.
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e '/<attr name="android:lStar"/d' -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pacchetti[*]}")" -J "$t/generated-sources/r" -F "$t/scomparti.ap_"
# The app's own R.java is committed, with the ids that res/values/public.xml pins.
rm -rf "$t/generated-sources/r/it"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/scomparti.ap_
android_custom_package=it.dortalin.scomparti
EOF
