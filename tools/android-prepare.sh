#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml): unpacks each AAR's classes.jar and libs/*.jar into
# target/classes (test-only AARs into target/test-classes), and makes R for the app and the
# libraries with Debian's aapt, together with target/app.ap_ that Robolectric reads.
set -euo pipefail
target=$1
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

main=$(tr ':' '\n' < "$target/aar-main.txt")
res_args=()
packages=()
unpack() { # aar, folder for its classes
  local dir=$aars/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  true
}
for aar in $main; do
  unpack "$aar" "$target/classes"
  dir=$aars/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt knows the framework of API 29: drop android:lStar (API 31), and write aapt2's short id
    # items in the long form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in $(tr ':' '\n' < "$target/aar-test.txt"); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/app.ap_"
