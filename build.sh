#!/bin/bash
# Unpacks the aar dependencies into target/classes and runs Debian's aapt over the app's and their resources:
# R for the app and each library package, and the resources file that Robolectric reads.
set -e
cd target
rm -rf classes aar generated-sources/r && mkdir -p classes aar generated-sources/r test-classes/com/android/tools
res=(-S ../src/main/res) packages=()
for f in $(tr : ' ' < aars.txt); do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml))
    case $d in *appcompat-v7-*|*support-compat-*) continue;; esac
    [ -d "$d"/res ] || continue
    grep -rl '<id name=' "$d"/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    res+=(-S "$d"/res)
done
aapt package -f -m --auto-add-overlay "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -F resources.ap_ -J generated-sources/r \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solnelin.quantumprogrammingcompiler\n' \
    "$(realpath ../src/main/AndroidManifest.xml)" "$(realpath resources.ap_)" > test-classes/com/android/tools/test_config.properties
