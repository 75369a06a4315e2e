#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for: merges the AARs' classes into the class
# folders, compiles the resources with Debian's aapt (R classes and resources.ap_), writes
# Robolectric's test_config.properties and makes the Data API stand-in's TLS certificate.
# Usage: android-build.sh <project.build.directory>
set -euo pipefail
target=$1
root=$(dirname "$target")
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r" "$target/tmp"

res_dirs=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$unpacked/$(basename "$aar" .aar)
        # The test list holds the main AARs too; those are already merged.
        [ -d "$dir" ] && continue
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt (Android 10) reads neither <id name="x"/> nor android:lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<id name=|<item type="id" name=|g' -e '/<attr name="android:lStar"/d' {} +
            res_dirs+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
# Android 10's aapt knows no Android 14 foreground service types; Robolectric reads the real manifest.
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res_dirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jalrazo.alertacampo
EOF

# Self-signed certificate of the Data API stand-in (stubs/), trusted by the test JVM.
tls=$target/stub-tls
if [ ! -f "$tls/trust.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 365 -storetype PKCS12 \
        -dname "CN=project-ref.supabase.example" -ext "SAN=dns:project-ref.supabase.example,dns:localhost" \
        -keystore "$tls/server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -storetype PKCS12 \
        -keystore "$tls/trust.p12" -storepass changeit
fi
