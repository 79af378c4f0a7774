#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root:
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar/ and puts its classes into
#    target/classes, so javac and surefire see them (Maven puts no AAR on a class path);
# 2. links the app's res with every AAR's res with Debian's aapt against framework-res.apk:
#    es.lorrarex.R, com.fennevo.phone.R and the libraries' R from one resource table;
# 3. tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
B=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
rm -rf "$B/aar-x" "$B/generated-sources/aapt"; mkdir -p "$B/aar-x" "$B/generated-sources/aapt" "$B/classes"
RES=(-S src/main/res); ASSETS=(); [ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
PKGS=()
for aar in "$B"/aar/*.aar; do
  d="$B/aar-x/$(basename "$aar" .aar)"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$B/classes" 2>/dev/null; done
  if [ -d "$d/res" ]; then
    # aapt1 does not know the <id name=".."/> shorthand of newer AARs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
PKGS+=("$@")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$B/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$B/resources.ap_"
mkdir -p "$B/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$MANIFEST" "$B/resources.ap_" \
  > "$B/test-classes/com/android/tools/test_config.properties"
