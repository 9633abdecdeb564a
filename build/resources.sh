#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and compiles the
# resources with Debian's aapt: the app's R (final ids) and resources.ap_ for Robolectric, then
# the libraries' R classes.
set -e
aars=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
out=$target/aar-unpacked; gen=$target/generated-sources/r; lib=$target/generated-sources/r-lib
mkdir -p "$out" "$target/classes" "$gen"
res_args=(-S src/main/res); packages=()
for aar in "$aars"/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
common=(package -f --auto-add-overlay -M "$manifest" -I "$fw" "${res_args[@]}")
aapt "${common[@]}" -m -J "$gen" -F "$target/resources.ap_"
rm -rf "$lib"; mkdir -p "$lib"
aapt "${common[@]}" --non-constant-id -m -J "$lib" --extra-packages "$(IFS=:; echo "${packages[*]}")"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
(cd "$lib" && find . -name R.java ! -path "./${app//.//}/R.java" -exec cp --parents {} "$gen" \;)
