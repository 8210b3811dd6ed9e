#!/usr/bin/env bash
# The Android part of the Maven build (no Gradle or Android SDK here): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, links src/main/res with their resources through
# Debian's aapt, writes BuildConfig and Robolectric's test config. Usage: android-prepare.sh DEBUG
set -euo pipefail

debug="${1:-true}"
root="$(pwd)"
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
package=com.example.inkblotengine

rm -rf "$target/aar" "$target/generated-sources/r" "$target/generated-sources/buildconfig"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
extra_packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Test-only AARs go on the test class path, the rest beside the app's own classes.
    case "$name" in
        androidx.test.*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    case "$name" in androidx.test.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
        # aapt reads neither <id name="x"/> nor android:lStar (framework-res.apk is API 29).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
        extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/inklab.ap_"
# The app keeps its own R.java; its ids are pinned in res/values/public.xml.
rm -f "$target/generated-sources/r/${package//.//}/R.java"

buildconfig="$target/generated-sources/buildconfig/${package//.//}"
mkdir -p "$buildconfig"
cat > "$buildconfig/BuildConfig.java" <<EOF
package $package;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;

    private BuildConfig() {}
}
EOF

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/inklab.ap_
android_custom_package=$package
EOF
