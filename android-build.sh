#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): android-build.sh TARGET_DIR JAR FRAMEWORK_RES_APK.
# Maven puts no AAR on a class path, so this unpacks the AARs that dependency:copy-dependencies left
# in TARGET_DIR/aar/main and TARGET_DIR/aar/test, extracts their classes into the main and the test
# class folders, and has Debian's aapt compile the manifest, res/ (the app's first, then each main
# AAR's) and assets into TARGET_DIR/app.apk, writing R.java for the app and for each AAR's package.
set -eu
target=$1 jar=$2 framework=$3
res=(-S src/main/res) packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = main ] || classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && "$jar" xf "$aar")
        rm "$aar" # or two versions can meet in a later build
        [ ! -f "$dir/classes.jar" ] || (cd "$classes" && "$jar" xf "$dir/classes.jar")
        [ "$scope" = main ] || continue
        [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/app.apk"
