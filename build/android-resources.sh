#!/bin/bash
# Puts the classes of the unpacked AARs on the class path, and compiles the app's and the
# libraries' resources with aapt into one resource table and R classes for every library package.
# The app's own R is the committed src/main/java/br/com/aldetra/tv/R.java (ids pinned by res/values/public.xml).
set -euo pipefail
T=target
APP=br.com.aldetra.tv
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/r-all
res=(); pkgs=()
for f in $T/aar-files/*.aar; do n=$(basename "$f" .aar); [ -d $T/aar/$n ] || unzip -qo "$f" -d $T/aar/$n; done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/MANIFEST.MF')
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "../../$j" -x 'META-INF/MANIFEST.MF'); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# The framework-res.apk given to aapt is API 29: resources for later API levels are left out
rm -rf $T/aar/*/res/*-v3[0-9]* $T/aar/*/res/*-v3[0-9]-*
# aapt reads ids only in the older <item type="id"> form
sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' $T/aar/*/res/values*/*.xml 2>/dev/null || true
# android:lStar (API 31) is unknown to that framework
sed -i '/<attr name="android:lStar"\/>/d' $T/aar/*/res/values/*.xml
# The resource table serves the tests (Robolectric reads the manifest inside it): the manifest gets ui-test-manifest's
# <application> part merged in, as a Gradle debug build would (androidx.activity.ComponentActivity for createAndroidComposeRule)
mkdir -p $T/test-manifest; : > $T/test-app-part.xml
for m in $T/aar/ui-test-manifest-*/AndroidManifest.xml; do [ -f "$m" ] && sed -n '/<application>/,/<\/application>/p' "$m" | sed '1d;$d' >> $T/test-app-part.xml; done
awk -v f=$T/test-app-part.xml '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/test-manifest/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r-all --extra-packages "$extra" -F $T/resources.ap_
rm -f $T/r-all/${APP//.//}/R.java
cp -r $T/r-all/. $T/generated-sources/r/
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
P
