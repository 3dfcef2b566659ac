#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied, puts their classes on the class path and builds the
# app's resources with Debian's aapt into target/resources.ap_ (the R classes of the libraries
# come with it; the app's own R.java is the committed one).
# Called by the pom: build/resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aar=$target/aar
mkdir -p "$aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack <aar file> <classes dir>
    local dir=$aar/$(basename "$1" .aar)
    [ -d "$dir" ] && return
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # aapt v1 reads neither <id name=".."/> nor a format on a redeclared android: attribute
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} + 2>/dev/null || true
}

for f in "$target"/aars/main/*.aar; do unpack "$f" "$target/classes"; done
for f in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$f")" ] || unpack "$f" "$target/test-classes"
done

# the libraries' layouts use @id/x before their @+id/x: declare them all first
ids=$target/aar-ids/res/values
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for f in "$target"/aars/main/*.aar; do
        d=$aar/$(basename "$f" .aar)/res
        [ -d "$d" ] && grep -rhoE '@\+id/[A-Za-z0-9_]+' "$d" || true
    done | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$ids/aar_ids.xml"

args=()
packages=()
for f in "$target"/aars/main/*.aar; do
    d=$aar/$(basename "$f" .aar)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        args+=(-S "$d/res")
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$target/aar-ids/res" "${args[@]}" \
    --extra-packages "$extra" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/com/brivafen/sitetracker/R.java"
