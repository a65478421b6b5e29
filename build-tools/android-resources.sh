#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources. Needs: apt-get install -y aapt android-framework-res
# $1 = basedir, $2 = target. maven-dependency-plugin copied AARs to $2/aar (compile) and $2/aar-test (test).
set -euo pipefail; BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
MANIFEST=$BASE/src/main/AndroidManifest.xml; APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST"|head -1|cut -d'"' -f2)
# AAR classes onto the class path: compile AARs -> target/classes, test AARs (androidx.test:monitor) -> target/test-classes
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do [ -f "$a" ] || continue; rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
extract() { mkdir -p "$2"; for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; true; }
extract "$T/aar" "$T/classes"; [ -d "$T/aar-test" ] && extract "$T/aar-test" "$T/test-classes"
# AAR res (written for aapt2) made acceptable to aapt v1
RES=$T/aar-res; rm -rf "$RES"; mkdir -p "$RES/_ids/values"; S_ARGS=(); PKGS=()
for d in "$T"/aar/*/; do
  n=$(basename "$d"); p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml"|head -1|cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p"); [ -d "$d/res" ] || continue
  cp -r "$d/res" "$RES/$n"
  find "$RES/$n" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  S_ARGS+=(-S "$RES/$n")
done
{ echo '<resources>'; grep -rhoE '@id/[A-Za-z0-9_.]+' "$RES" "$BASE/src/main/res" | sort -u \
  | sed 's#@id/\(.*\)#<item type="id" name="\1"/>#'; echo '</resources>'; } > "$RES/_ids/values/ids.xml"
# link: target/resources.ap_ + R.java for our package and every AAR package
GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$BASE/src/main/res" -S "$RES/_ids" "${S_ARGS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -I "$FW" -J "$GEN" -A "$BASE/src/main/assets" -F "$T/resources.ap_"
# Robolectric (binary resources) finds everything through this classpath file
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$T/resources.ap_" "$APP_PKG" > "$T/test-classes/com/android/tools/test_config.properties"
