#!/bin/bash
# Unpacks the AARs that Maven copied (target/aars: the app's, target/test-aars: Robolectric's),
# puts their classes.jar on the class path, adapts their res/ to Debian's aapt 1, and runs aapt
# to make the R classes and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r
PKGS=com.fenvitor.player.library
for aar in $(find $T/aars $T/test-aars -name '*.aar' | sort); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  out=$T/classes
  case "$aar" in $T/test-aars/*) out=$T/test-aar-classes;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 reads no <id> tags, no formats on android: attributes, no forward @id/ in layouts
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
      find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
    fi
    # slidinguppanel's classes (library) are rewritten to androidx by the pom's jarjar step
    if [ "$name" != library ]; then
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' > /dev/null
      done
    fi
  fi
  [ "$out" = $T/classes ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done
RES=(-S src/main/res)
# dependents before their dependencies: the first -S that defines a resource wins
for lib in material appcompat appcompat-resources mediarouter browser constraintlayout recyclerview \
    cardview viewpager2 fragment coordinatorlayout transition media core lifecycle-runtime \
    lifecycle-viewmodel savedstate glide library; do
  [ -d $T/aar/$lib/res ] && RES+=(-S $T/aar/$lib/res)
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
