#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the Android libraries that the pom copied into
# target/android-libs (classes onto the class path), makes the R classes of the app and of each
# library with Debian's aapt, and writes the file by which Robolectric finds the resources.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for lib in $t/android-libs/$kind/*; do
    case $lib in
      *.jar) unzip -qo "$lib" -d $out ;;
      *.aar)
        d=$t/aar/$(basename "${lib%.aar}")
        unzip -qo "$lib" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
          res+=(-S "$d/res")
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi ;;
    esac
  done
done
# aapt 1 reads neither <id name=".."/> in values nor the API 31 attribute android:lStar.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $framework \
  -J $t/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obnerel.app
PROPS
