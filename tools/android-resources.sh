#!/usr/bin/env bash
# Android's build steps that Maven lacks: puts the AARs' classes on the class path, makes R and the
# resource package with Debian's aapt, tells Robolectric where they are, and makes the trust store
# that lets runs and tests reach the stand-in servers of stubs/ over TLS.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/aar-unpacked"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    d="$T/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
        unzip -q -o "$aar" -d "$d"
        # Debian's aapt rejects <id name="x"/> in values XML
        if [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -path '*values*' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

top=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$T/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=jp.co.velralio.tamago.clicker
PROPS

# The placeholder hosts of stubs/hosts resolve to a loopback address of this checkout's own, so that
# runs in two checkouts on one machine do not take each other's ports.
n=$(pwd | cksum | cut -d' ' -f1)
sed "s/^127\.0\.0\.1 /127.0.$((n % 250 + 1)).$((n / 250 % 250 + 1)) /" stubs/hosts > "$T/hosts"
echo "127.0.0.1 localhost" >> "$T/hosts"
if [ ! -f "$T/stubs.jks" ]; then
    san=$(awk '{ for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
        -ext "san=$san" -keystore "$T/stubs.jks" -storepass changeit -keypass changeit >/dev/null
fi
