#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the class path
# (target/classes, target/test-classes), makes R.java for the app and for the libraries that read
# their own R, and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for kind in aar aar-test; do
  for f in $T/$kind-files/*.aar; do
    [ -f "$f" ] || continue
    d=$T/$kind/$(basename "$f" .aar)
    [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # aapt v1 knows ids only as <item type="id">
    [ -d "$d/res/values" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml
  done
done
for d in $T/aar/*/ $T/aar-test/*/; do
  [ -f "$d/classes.jar" ] || continue
  dest=$T/classes; case "$d" in $T/aar-test/*) dest=$T/test-classes;; esac
  stamp="$d/.unzipped"
  [ -f "$stamp" ] && [ "$stamp" -nt "$d/classes.jar" ] && continue
  unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' > /dev/null 2>&1 || [ $? = 11 ]
  touch "$stamp"
done
# material 1.3's time-picker layouts need ConstraintLayout 2 attributes that aapt v1 can't read
# beside constraintlayout 1.1.3; the app shows no time picker.
rm -f $T/aar/material/res/layout*/material_timepicker*.xml $T/aar/material/res/layout*/material_clock_period_toggle*.xml $T/aar/material/res/layout*/material_textinput_timepicker.xml
res=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The app's assets merged with the AARs' own (libphonenumber's metadata), as an APK build merges them.
mkdir -p src/main/assets; rm -rf $T/assets; mkdir -p $T/assets
for d in $T/aar/*/assets/; do [ -d "$d" ] && cp -r "$d". $T/assets/; done
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.talrato.placey
PROPS
# The stand-in for the app's native library (stubs/native), loaded through java.library.path.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
if [ ! -f $T/native/libapp-native.so ] || [ stubs/native/app-native.c -nt $T/native/libapp-native.so ]; then
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $T/native/libapp-native.so stubs/native/app-native.c
fi
# kotlinx.android.synthetic properties from the layouts (build/synthetic.py says why).
rm -rf $T/generated-sources/synthetic
python3 build/synthetic.py src/main/res $T/generated-sources/synthetic
