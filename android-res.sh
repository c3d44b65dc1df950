#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars and target/test-aars, puts their classes on the class paths, links the app's and the
# libraries' res/ into a resource apk with Debian's aapt, generates the libraries' R classes and
# writes the test_config.properties that Robolectric's binary resources read.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes" "$t/assets"

# Extracts one AAR's classes.jar and libs/*.jar into the given class directory.
unpack() {
    local aar=$1 classes=$2 dir
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
}

res_args=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    dir="$t/aar/$(basename "$aar" .aar)"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$t/aar-res/$(basename "$dir")"
        res_args+=(-S "$t/aar-res/$(basename "$dir")")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    unpack "$aar" "$t/test-classes"
done
# aapt v1 knows only <item type="id">, not the newer <id> element.
find "$t/aar-res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" --extra-packages "$extra" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The hand-written R.java stays the app's R class.
rm -f "$t/generated-sources/r/com/dorrotec/Vision3D/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.dorrotec.Vision3D
EOF
