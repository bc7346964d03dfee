#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources) from the project's root:
# unpacks the AARs that maven-dependency-plugin copied under target/aars, puts their classes on
# the class path (main ones in target/classes, test ones in target/test-classes), links the app's
# and the libraries' resources with aapt into R classes and a resource apk, and writes the
# test_config.properties that Robolectric reads. $1 is the framework-res.apk that aapt links against.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r

packages=()
res_dirs=()
for kind in main test; do
    dest=$t/classes
    [ $kind = test ] && dest=$t/test-classes
    for aar in $t/aars/$kind/*.aar; do
        [ -f "$aar" ] || continue
        dir=$t/aar/$kind/$(basename "$aar" .aar)
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            if [ -d "$dir/res" ]; then
                # aapt 1 knows no resource folders past API 30 and some newer value syntax.
                find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-9]' -exec rm -rf {} +
                find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
                    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
                find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
            fi
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d $dest -x 'META-INF/*'
            done
            touch "$dir/.done"
        fi
        if [ $kind = main ]; then
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
            [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        fi
    done
done

apk=$t/resources.ap_
if [ ! -f $apk ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $t/aars -newer $apk | head -n 1)" ]; then
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
        -S src/main/res "${res_dirs[@]}" -A src/main/assets -J $t/generated-sources/r \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $apk
fi

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$apk
android_custom_package=x.video.downloader
EOF
