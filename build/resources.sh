#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt, together with the res folders of the aar
# libraries, and puts the libraries' classes where javac, kotlinc and Robolectric find them.
# Called by Maven (pom.xml) after maven-dependency-plugin has copied the aars into target/aar
# (main) and target/aar-test (all scopes).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-x" "$out/generated-sources/aapt"
mkdir -p "$out/aar-x" "$out/classes" "$out/test-classes" "$out/generated-sources/aapt"

res_args=(-S src/main/res)
packages=()
for aar in "$out"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    # Test-only aars (androidx.test) go on the test classpath alone.
    classes="$out/test-classes"
    [ -f "$out/aar/$name.aar" ] && classes="$out/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ "$classes" = "$out/classes" ]; then
        # The API 29 framework has no android:lStar (API 31), and this aapt does not know <id>.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$out/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
# The app's own R is the committed src/main/java/com/obdaro/pasien/R.java.
rm "$out/generated-sources/aapt/com/obdaro/pasien/R.java"
