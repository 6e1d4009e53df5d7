#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, compiles the resources with Debian's aapt, writes the library R classes,
# checks aapt's ids against the committed R.java and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "needs: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/aapt"
res_args=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/classes" 2>/dev/null || [ $? = 11 ]; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=..> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
gen="$t/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" -F "$t/resources.ap_" -J "$gen" ${extra:+--extra-packages "$extra"}
app_r="$gen/eu/belletro/companion/R.java"
ids() { grep -o '[A-Za-z_]* *= *0x7f[0-9a-f]*' "$1" | tr -d ' ' | sort; }
drift=$(comm -23 <(ids "$base/src/main/java/eu/belletro/companion/R.java") <(ids "$app_r"))
if [ -n "$drift" ]; then
  echo "aapt's resource ids differ from the committed R.java for: $drift" >&2
  exit 1
fi
rm "$app_r"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=eu.belletro.companion
PROPS
