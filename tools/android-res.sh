#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class paths and runs Debian's aapt: R classes for the app
# and for each library package whose classes read their own R, and the resource apk for Robolectric.
set -euo pipefail
base=$1
target=$2
stamp=$target/aar/.android-res.stamp
newer=$(find "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "$target/aar/main" "$target/aar/test" "$0" \
    -newer "$stamp" -print -quit 2>/dev/null || true)
if [ -f "$stamp" ] && [ -z "$newer" ] && [ -f "$target/app-res.apk" ]; then
    echo "android-res.sh: up to date"
    exit 0
fi
exploded=$target/aar/exploded
rm -rf "$exploded" "$target/generated-sources/aapt"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$exploded/$name
        unzip -q -o "$aar" -d "$dir"
        # exit code 11: the jar holds nothing but META-INF (support-v4 only gathers others)
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
        fi
        [ "$scope" = main ] || continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        path=${pkg//./\/}
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ -f "$dir/classes.jar" ] \
            && grep -aq "$path/R\\$" <(unzip -p "$dir/classes.jar"); then
            res_args+=(-S "$dir/res")
            packages+=("$pkg")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" \
    "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" \
    --extra-packages "$extra" \
    -F "$target/app-res.apk"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-res.apk
android_custom_package=com.quavivex.android.ILYReader
EOF
touch "$stamp"
