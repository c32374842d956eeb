#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
# res/ kept for aapt), then links the app's resources with theirs (Debian's aapt v1). Writes
# target/app.ap_ (for Robolectric) and the library R classes under target/generated-sources/r;
# the app's own R classes are the shipped R.java files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/r-all"
res_args=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d="${aar%.aar}"
  name=$(basename "$d")
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    if [[ $name == dji-sdk-v5-aircraft-* ]]; then
      # Only DJI's loader, com.cySdkyc.clx.Helper; the rest of the SDK is compile-only (stubs/dji at run time).
      unzip -q -o "$aar" classes.jar -d "$d"
      unzip -q -o "$d/classes.jar" 'com/cySdkyc/*' -d "$T/classes"
      rm -f "$d/classes.jar"
      continue
    fi
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' R.txt -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
    if [ -d "$d/res" ]; then
      # aapt v1 refuses <id name="x"/> and knows no android:lStar (API 31).
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    fi
  fi
  [[ $name == dji-sdk-v5-aircraft-* ]] && continue
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/r-all" && mkdir -p "$T/r-all"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$FRAMEWORK" -F "$T/app.ap_" -J "$T/r-all"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
(cd "$T/r-all" && find . -name R.java ! -path './au/com/welvetro/mccsync/*' ! -path './dji/v5/core/*' -exec cp --parents {} ../generated-sources/r/ \;)
