#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go on the class path, and their
# resources, with the app's first, go through Debian's aapt into R classes and the resource APK
# that Robolectric reads.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes test-classes tmp
res=(-S ../src/main/res) packages=
for f in aars/*.aar; do
    name=$(basename "$f" .aar) dir=aar/$name
    unzip -qo "$f" -d "$dir"
    case $name in androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # -n: the first copy of a class stays, so androidx's win over the support library's.
        [ -f "$jar" ] && unzip -qn "$jar" -d "$out"
    done
    # Glide's support library: classes only, its attributes clash with androidx's.
    case $name in com.android.support.*|android.arch.*) continue ;; esac
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "${packages#:}" -J r -F resources.ap_
