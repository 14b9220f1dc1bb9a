#!/usr/bin/env bash
# Run by the pom in generate-sources: unzips every AAR that the dependency plugin copied, puts its
# classes on the main (or, for test-only AARs, the test) class path, links the app's res with the
# AARs' res through Debian's aapt, compiles the R classes it writes, and tells Robolectric where
# the manifest and the resource apk are.
set -euo pipefail
cd "$1"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar $t/test-aars/*.aar; do
    n=$(basename "$a" .aar)
    [ -d $t/aar/$n ] && continue          # a runtime AAR is listed again among the test ones
    out=$t/classes; [[ $a == $t/test-aars/* ]] && out=$t/test-classes
    d=$t/aar/$n
    unzip -qo "$a" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ -d $d/res ] || continue
    # Debian's aapt (v1) reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find $d/res -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/app-res.apk
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/generated-sources/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalsaren.distributor\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app-res.apk" > $t/test-classes/com/android/tools/test_config.properties
