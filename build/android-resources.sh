#!/bin/bash
# Unpacks the support library's aars (their code into target/classes, androidx.test's into
# target/aars/test-classes) and compiles the app's resources with theirs into one resource apk,
# writing R.java for the app and each library. Robolectric reads that apk (test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars/x $T/aars/test-classes $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=()
pkgs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/x/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        monitor-*) unzip -q -o "$dir/classes.jar" -d $T/aars/test-classes ;;
        *)
            unzip -q -o "$dir/classes.jar" -d $T/classes
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res+=(-S "$dir/res")
                pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
            ;;
    esac
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I $FRAMEWORK -F $T/app-resources.apk
echo "android_resource_apk=$(pwd)/$T/app-resources.apk" > $T/test-classes/com/android/tools/test_config.properties
