#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of every AAR that Maven copied to target/aars on
# the class path (target/classes), links the app's and the AARs' resources with Debian's aapt into
# target/resources.apk, generates the library R classes, and tells Robolectric where the apk is.
# The app's own R classes are the committed ones in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="x"/> shorthand.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# aapt writes the R class to --custom-package and copies it to each extra package, so its own copy
# of the app's R is never written.
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.appcompat' | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -F target/resources.apk -m -J target/generated-sources/r \
    --custom-package androidx.appcompat --extra-packages "$extra"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=com.example.vibrationalarm
PROPS
