#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by pom.xml before compiling: Capacitor from npm,
# each AAR's classes on the class path, the R classes and the resource package from Debian's
# aapt, the merged assets, and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/assets" target/generated-sources/r target/classes target/test-classes/com/android/tools

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -e "target/aar/main/$name.aar" ] && continue; classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    dir="$out/aar/$name"
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ "$classes" = target/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # <id name="x"/> is AAPT2's form; Debian's aapt takes <item type="id" name="x"/>.
        sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

cp -r src/main/assets/. "$cap/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F "$out/resources.ap_"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.valdaria.pocket
PROPS
