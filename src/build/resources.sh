#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied and their classes,
# runs Debian's aapt over the app's and the AARs' resources to make R for every package and the
# resource package Robolectric reads, and makes R's other names (ResourceIds, LibraryResources).
set -euo pipefail
target=$1
aars=$target/aars
rdir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

# classes.jar (and libs/*.jar) of every AAR, unpacked into the output directory, which Maven
# puts first on the compile and test class paths.
python3 - "$aars" "$target/classes" <<'PY'
import glob, os, sys, zipfile
aars, out = sys.argv[1], sys.argv[2]
for aar in glob.glob(os.path.join(aars, "*.aar")):
    with zipfile.ZipFile(aar) as z:
        z.extractall(aar[:-4])
for jar in sorted(glob.glob(os.path.join(aars, "*", "classes.jar")) + glob.glob(os.path.join(aars, "*", "libs", "*.jar"))):
    with zipfile.ZipFile(jar) as src:
        src.extractall(out, [n for n in src.namelist() if n.endswith((".class", ".kotlin_module"))])
PY

# The framework of API 29 has no android:lStar (API 31): point the AARs' references at a local
# attribute of the same field name, so that their R still holds the field their code reads.
{ grep -rl "android:lStar" "$aars"/*/res || true; } | while read -r f; do
  sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
         -e 's|android:lStar="[^"]*"||g' "$f"
done

# This aapt knows ids only as <item type="id">.
{ grep -rl "<id name=" "$aars"/*/res || true; } | while read -r f; do
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$f"
done

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(com.pelrivo.android.saw.library com.pelrivo.android.library com.pelrivo.breakingpush)
extra=$(IFS=:; echo "${packages[*]}")

# The merged manifest, as Gradle makes it: its package (and ${applicationId}) is the application id
# of BuildConfig; R stays in the manifest's own package (the namespace).
app_id=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' src/main/java/com/pelrivo/android/saw/BuildConfig.java)
sed -e "s/package=\"com\.pelrivo\.android\.saw\"/package=\"$app_id\"/" -e "s/\${applicationId}/$app_id/g" \
  src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"

rm -rf "$rdir" && mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" "${res_args[@]}" -A src/main/assets \
  -I "$framework" -J "$rdir" --custom-package com.pelrivo.android.saw --extra-packages "$extra" -F "$target/resources.ap_"

# R under the other names the code uses for it.
alias_r() { # package, class name
  local dir=$rdir/${1//.//}
  sed "s/public final class R {/public final class $2 {/" "$dir/R.java" > "$dir/$2.java"
}
alias_r com.pelrivo.android.saw.library ResourceIds
alias_r com.pelrivo.breakingpush ResourceIds
alias_r com.pelrivo.android.library LibraryResources

# Holders that stand for one inner class of R (res.Icons = R.drawable): a copy of that class.
alias_inner() { # inner class of R, package, class name
  local dir=$rdir/${2//.//}
  mkdir -p "$dir"
  { echo "package $2;"; sed -n "/^    public static final class $1 {/,/^    }/p" "$rdir/com/pelrivo/android/saw/R.java" \
      | sed -e "1s/.*/public final class $3 {/" -e '$s/^    }/}/'; } > "$dir/$3.java"
}
alias_inner drawable res Icons
alias_inner integer res IntResources

# resources.R (the analytics SDK's DeviceUtils) is the app's R in another package.
mkdir -p "$rdir/resources" && sed "s/^package .*;/package resources;/" "$rdir/com/pelrivo/android/saw/R.java" > "$rdir/resources/R.java"
