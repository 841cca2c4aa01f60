#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AAR dependencies, links the app's
# manifest and res with every AAR's res through Debian's aapt into the resource APK that Robolectric
# loads, and writes R for the libraries' packages. Packages whose R.java the sources hold keep theirs.
set -euo pipefail
target=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/aar-res"
packages=()
res_args=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" "$target/aar-res/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
      # aapt links against API 29: rewrite the two forms that it cannot read (values files only).
      mkdir -p "$target/aar-res/$name"
      cp -r "$dir/res" "$target/aar-res/$name/"
      find "$target/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      rm -rf "$dir/res"
    fi
    touch "$dir/.done"
  fi
  if [ -d "$target/aar-res/$name/res" ] && [ -n "$(ls -A "$target/aar-res/$name/res")" ]; then
    res_args+=(-S "$target/aar-res/$name/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
# Packages whose R.java is part of the sources are not generated again.
own=$(find src/main/java -name R.java -printf '%h\n' | sed 's#^src/main/java/##; s#/#.#g' | sort -u)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vxF -f <(echo "$own") | paste -sd: -)
# The app's res, with public.xml pinning each resource at the id its R.java names.
rm -rf "$target/app-res"; cp -r src/main/res "$target/app-res"
python3 build/public_xml.py src/main/res "$target/app-res/values/public.xml"
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
# The app's assets (the face models' placeholder files) go into the APK as well.
assets_args=(); [ -d src/main/assets ] && assets_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S "$target/app-res" "${res_args[@]}" "${assets_args[@]}" -F "$target/remoteclocking.ap_" -J "$gen" --extra-packages "$extra"
for p in $own; do rm -f "$gen/${p//.//}/R.java"; done
# Robolectric finds the resource APK through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/remoteclocking.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.quavalia.remoteclocking
$([ -d src/main/assets ] && echo "android_merged_assets=$(realpath src/main/assets)")
PROPS
