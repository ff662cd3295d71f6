#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to TARGET/aar by maven-dependency-plugin),
# puts their classes on the class path (TARGET/classes) and makes R with Debian's aapt.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$target/classes"
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.ap_" \
    ${extra:+--extra-packages "$extra"}
