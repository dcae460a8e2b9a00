#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs that the pom copied to
# target/aar (their classes go into target/classes), links the app's and the AARs' resources
# with Debian's aapt into R classes and a resource apk, tells Robolectric where they are, and
# makes the key of the TLS stand-in server in stubs/.
# Arguments: the build directory, the keystore path, its password.
set -euo pipefail
target=$1 keystore=$2 password=$3
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x "META-INF/*" -d "$target/classes" >/dev/null
    done
    # aapt takes ids declared as <item type="id">, not as <id>
    [ -d "$dir/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/*.xml
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=se.torreno.liveresultsorienteering
PROPS

if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost -storetype PKCS12 -keystore "$keystore" \
    -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
