#!/usr/bin/env bash
# Builds R and the resource APK with Debian's aapt (v1), from the app's res/ and the unpacked AARs' res/,
# and puts each AAR's classes on the class path (target/classes). Called by Maven (exec-maven-plugin).
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
done
res_args=(); packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -e "$dir/.patched" ]; then
      # aapt v1 reads resources compiled for aapt2 after three changes
      find "$dir/res" -name 'values*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' {} +
      find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      touch "$dir/.patched"
    fi
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [[ "$name" != androidx.test.* ]] && [ -f "$dir/classes.jar" ] && [ ! -e "$dir/.unzipped" ]; then
    (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' >/dev/null 2>&1 || true)
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' >/dev/null 2>&1 || true); done
    touch "$dir/.unzipped"
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"
