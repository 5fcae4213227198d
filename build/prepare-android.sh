#!/usr/bin/env bash
# Puts the classes of every AAR in target/aars onto the class path (target/classes) and
# generates R for the app and the libraries whose resources it links, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/aar target/classes target/generated-sources/r
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "target/aar/$name" && mkdir -p "target/aar/$name"
    (cd "target/aar/$name" && jar xf "../../../$aar")
    if [ -f "target/aar/$name/classes.jar" ]; then
        (cd target/classes && jar xf "../aar/$name/classes.jar")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/aar/appcompat/res -S target/aar/appcompat-resources/res -S target/aar/core/res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:android.support.compat \
    -F target/resources.ap_
