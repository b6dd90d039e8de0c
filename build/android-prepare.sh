#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/aar-classes,
# then copied to target/classes; res/ and AndroidManifest.xml into target/aar/<name>), makes R for the
# app and each AAR package with aapt, and writes the test_config.properties Robolectric reads from the
# test class path.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/aar-classes"
        done
        # aapt v1 rejects <id name="x"/> in values files.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
done
cp -r "$target/aar-classes/." "$target/classes/"
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$extra" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS

# The web API stand-ins (stubs/standin): a certificate for their host names, a trust store holding it,
# and a hosts file that points those names at this machine.
standin="$target/standin"
if [ ! -f "$standin/truststore.p12" ]; then
    mkdir -p "$standin"
    names=api.medium.com,public-api.wordpress.com,api.dropboxapi.com,content.dropboxapi.com,api.dropbox.com,www.googleapis.com
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext "SAN=$(echo "dns:$names" | sed 's/,/,dns:/g'),ip:127.0.0.1" \
        -keystore "$standin/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias standin -keystore "$standin/server.p12" -storepass changeit -file "$standin/server.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias standin -file "$standin/server.cer" -keystore "$standin/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    { echo "127.0.0.1 localhost"; echo "127.0.0.1 ${names//,/ }"; } > "$standin/hosts"
fi
# The Dropbox SDK trusts only the roots in its own resource com/dropbox/core/trusted-certs.raw (each a
# 2-byte length and a DER certificate, then a zero length); the test class path holds one with the
# stand-in's certificate ahead of the SDK's jar.
raw="$target/test-classes/com/dropbox/core/trusted-certs.raw"
mkdir -p "$(dirname "$raw")"
size=$(stat -c %s "$standin/server.cer")
{ printf "\\x$(printf %02x $((size >> 8)))\\x$(printf %02x $((size & 255)))"; cat "$standin/server.cer"; printf '\x00\x00'; } > "$raw"
