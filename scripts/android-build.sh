#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the AAR dependencies (their
# classes onto the class path, their res/ to aapt), compiles the resources with Debian's aapt into
# R.java and the resource apk that Robolectric loads, and builds the native library with gcc.
# Arguments: the build directory and the JDK home (for the JNI headers).
set -euo pipefail
target=$1
jdk=$2
root=$(cd "$(dirname "$0")/.." && pwd)

# unpack AARS_DIR CLASSES_DIR: unpacks each AAR once, its classes.jar into CLASSES_DIR.
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"
            unzip -q -o "$aar" -d "$dir"
            # Exit 11: a classes.jar with nothing but META-INF (support-v4 only gathers others).
            [ ! -f "$dir/classes.jar" ] || unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
        fi
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
    [ ! -d "$dir/res" ] || res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.quabera.onvu360
PROPS

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    "$root/src/main/cpp/native-lib.c" -o "$target/native/libnative-lib.so"
