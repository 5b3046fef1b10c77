#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here:
# the classes of each AAR onto the class paths, then R.java and the resource apk from Debian's aapt,
# and the test_config.properties that Robolectric reads to load them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-libs $T/test-classes/com/android/tools $T/generated-sources/r

# each AAR and apklib (copied by maven-dependency-plugin) unpacked under target/aar/<artifactId>
for f in $T/aar-files/*.aar $T/aar-files/*.apklib; do
  n=$(basename "${f%.*}")
  [ -d $T/aar/$n ] || unzip -qo "$f" -d $T/aar/$n
done

# classes.jar (and libs/*.jar) of each AAR; the test library's AARs go to the test class path
for d in $T/aar/*; do
  case "$(basename "$d")" in
    androidx.test.*) out=$T/test-libs ;;
    *) out=$T/classes ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$out" || [ $? = 11 ]; }
  done
done

# res of the app and of each library that has any, with their manifests' packages as extra R packages
res=(-S src/main/res)
pkgs=com.cymetro.common
for d in $T/aar/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cymetro.wankasportwristlet
PROPS
