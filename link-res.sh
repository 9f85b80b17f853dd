#!/usr/bin/env bash
# Build step that Maven runs before compiling (see pom.xml): puts the classes of the unpacked AARs
# on the class path, links the app's res with theirs under Debian's aapt 1 into target/res.apk and
# R classes, and tells Robolectric where the manifest and res.apk are.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in "$t"/aars/*/classes.jar; do unzip -qo "$jar" -d "$t/classes" -x 'META-INF/MANIFEST.MF'; done
for jar in "$t"/test-aars/*/classes.jar; do unzip -qo "$jar" -d "$t/test-classes" -x 'META-INF/MANIFEST.MF'; done

rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r"
res=() pkgs=()
for d in "$t"/aars/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  n=$(basename "$d")
  cp -r "$d/res" "$t/aar-res/$n"
  # aapt 1 does not take these aapt 2 forms.
  find "$t/aar-res/$n" -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$t/aar-res/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/res.apk" -J "$t/generated-sources/r"
# The committed R.java is the app's R; public.xml keeps its numbers.
rm "$t/generated-sources/r/im/qingyu/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/res.apk
android_custom_package=im.qingyu.app
PROPS
