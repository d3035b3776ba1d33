#!/usr/bin/env bash
# Runs at generate-sources: fetches Capacitor's Android core from the npm registry, unpacks the AARs that
# maven-dependency-plugin copied (classes onto the classpath, res to aapt), and has Debian's aapt build R and
# the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP_VERSION=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -d $T/capacitor/java ]; then
    rm -rf $T/npm && mkdir -p $T/npm
    (cd $T/npm && npm pack --silent "@capacitor/android@$CAP_VERSION" >/dev/null && tar xzf capacitor-android-*.tgz)
    mkdir -p $T/capacitor
    cp -r $T/npm/package/capacitor/src/main/{java,res,assets} $T/capacitor/
fi

# unpack DIR DEST: every AAR's classes into DEST, its res (cleaned for aapt's API 29 framework) into $T/aar-res.
unpack() {
    for aar in $1/*.aar; do
        name=$(basename "$aar" .aar)
        out=$T/aar-x/$name
        [ -d "$out" ] && continue
        mkdir -p "$out" && unzip -qo "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        [ -d "$out/res" ] || continue
        pkg=$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | cut -d'"' -f2)
        echo "$pkg" > "$out/package"
        find "$out/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
        find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
            -e 's#<attr name="android:lStar"#<attr name="android_lStar" format="float"#g' {} +
    done
}
mkdir -p $T/classes $T/test-classes
unpack $T/aar/main $T/classes
mkdir -p $T/aar/test-only
for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || cp "$aar" $T/aar/test-only/
done
unpack $T/aar/test-only $T/test-classes

stamp=$T/aapt.stamp
if [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $stamp 2>/dev/null)" ] && [ -f $stamp ]; then
    exit 0
fi
rm -rf $T/generated/r $T/assets && mkdir -p $T/generated/r $T/assets
cp -r src/main/assets/. $T/assets/ && cp -r $T/capacitor/assets/. $T/assets/
res=(-S src/main/res -S $T/capacitor/res)
pkgs=com.getcapacitor.android
for dir in $T/aar-x/*/; do
    [ -f "$dir/package" ] || continue
    [ -f "$T/aar/main/$(basename "$dir").aar" ] || continue
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(cat "$dir/package")"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -A $T/assets -J $T/generated/r -F $T/resources.ap_ --extra-packages "$pkgs" "${res[@]}"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.grace.gforce.android.dlp
PROPS
touch $stamp
