#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs, compiles the app's resources with theirs through Debian's aapt
# (R classes and the resource APK that Robolectric loads) and puts the AARs' classes on the class paths.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1: aar file, $2: classes folder
  local dir=$unpacked/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    if [ -d "$dir/res" ]; then # aapt1 cannot read some aapt2-era resources
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}

resources=(-S "$base/src/main/res")
packages=com.linguatec.android
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${resources[@]}" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
