#!/usr/bin/env bash
# Puts the AAR dependencies on the class path and makes R with Debian's aapt (run by Maven at
# generate-sources): classes of compile-scope AARs go to target/classes, of test-only ones to
# target/test-classes; one aapt call writes R for the app and every library package, and the
# resources apk that Robolectric reads through test_config.properties.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    dest=$t/test-classes
    [ -f $t/aar/compile/$name.aar ] && dest=$t/classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $dest
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
manifest=$PWD/src/main/AndroidManifest.xml
aapt package -f --auto-add-overlay -M "$manifest" -I "$framework" -S src/main/res "${res[@]}" -m \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.track.gps.gpstrackapp
PROPS
