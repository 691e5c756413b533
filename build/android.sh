#!/usr/bin/env bash
# Puts the AndroidX AARs (copied to target/aars by maven-dependency-plugin) on the classpath, and makes R
# for the app and every library package, and the resources apk, in one run of Debian's aapt.
# Robolectric finds the manifest and that apk through test_config.properties. Skipped while up to date.
set -euo pipefail
framework=$1
t=target
stamp=$t/aar/.stamp
if [ -f $stamp ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res $t/aars -newer $stamp)" ]; then exit 0; fi
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/tmp
res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$t/classes; [ $scope = test ] && classes=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/MANIFEST.MF'; done
    [ $scope = main ] || continue
    # aapt 1 knows no <id> shorthand, and android:lStar (API 31) is absent from the framework-res.apk.
    [ -d "$d/res/values" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$d"/res/values*/*.xml
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/zonvik-res.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/zonvik-res.apk
android_custom_package=com.brivemex.zonvik
PROPS
touch $stamp
