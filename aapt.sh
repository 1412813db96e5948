#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar onto the classpath, then makes R and the
# resource package from src/main/res and the AARs' resources with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r src/main/assets $T/test-classes/com/android/tools
res=""
pkgs=""
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# Robolectric's androidx.test AARs go onto the test classpath
for a in $T/test-aar/*.aar; do
    unzip -qo "$a" classes.jar -d $T/aar-x/test && unzip -qo $T/aar-x/test/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "${pkgs#:}" -F $T/resources.ap_
# the project holds its own com.raltatia.ui.Manifest
rm -f $T/generated-sources/r/com/raltatia/ui/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.raltatia.ui
PROPS
