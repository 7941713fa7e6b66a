#!/bin/sh
# Unpacks the AAR libraries that maven-dependency-plugin copied to target/aars, puts their classes in
# target/classes, links the app's and their resources with Debian's aapt into target/app.apk, writes
# the libraries' R classes to target/gen and tells Robolectric where the apk and manifest are.
set -e
T=$(pwd)/target
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res="" pkgs=""
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects three forms that the newer tools accept.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  -J "$T/gen" --extra-packages "${pkgs#:}" -F "$T/app.apk"
# The app's own R.java is committed, with its ids pinned by res/values/public.xml.
rm -rf "$T/gen/com/evdaro"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.evdaro.bessmobile
P
