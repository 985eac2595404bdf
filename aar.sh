#!/usr/bin/env bash
# Unpacks the aar dependencies, puts their classes on the class path and makes R for the app and every library.
set -e
t=target
rm -rf $t/aar $t/assets; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/assets/fonts
# The fonts the code names are copies of the machine's DejaVu fonts, made here rather than kept in git.
d=/usr/share/fonts/truetype/dejavu
cp $d/DejaVuSans.ttf $t/assets/fontawesome-webfont.ttf
cp $d/DejaVuSans.ttf $t/assets/fonts/Roboto-Regular.ttf
cp $d/DejaVuSans-Bold.ttf $t/assets/fonts/Roboto-Bold.ttf
cp $d/DejaVuSans-ExtraLight.ttf $t/assets/fonts/Roboto-Light.ttf
res="-S src/main/res"; pkgs=""
for a in $t/deps/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  unzip -q -o "$a" -d "$d"
  unzip -q -o "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res="$res -S $d/res"; pkgs="$pkgs:$p"; fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml $res -A $t/assets \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
for a in $t/test-deps/*.aar; do [ -f "$a" ] || continue; unzip -q -o -p "$a" classes.jar > $t/tmp.jar; unzip -q -o $t/tmp.jar -d $t/test-classes; done; rm -f $t/tmp.jar
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$PWD/$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" com.jalvora.id_638564403804898758 > $t/test-classes/com/android/tools/test_config.properties
