#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar and target/aar-test, puts their classes
# on the class paths and makes R and the resource apk from src/main/res and the AARs' res/
# with Debian's aapt (called by pom.xml).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case $aar in aar/*) classes=classes ;; *) classes=test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
