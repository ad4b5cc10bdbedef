#!/usr/bin/env bash
# Android part of the build, run by Maven at generate-sources (pom.xml): puts the AARs' classes on the
# class paths, makes R.java and the resource apk in one aapt run, tells Robolectric where they are, and
# builds the stand-in of the device's JNI library (stubs/native).
# $1: the JDK that runs Maven (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native

res=() packages=()
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
for aar in $t/aar-test/*.aar; do
    unzip -q -o -p "$aar" classes.jar > $t/aar-test/classes.jar
    unzip -q -o $t/aar-test/classes.jar -d $t/test-classes
done

aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -F $t/resources.ap_ \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dormevan.launcher
EOF

gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o $t/native/libsysmangerservice_jni.so \
    stubs/native/sysmangerservice_jni.c
