#!/usr/bin/env bash
# Android build steps that Maven has no plugin for.
#   android-build.sh resources <basedir> <builddir>
#     - unzips each AAR that maven-dependency-plugin copied to <builddir>/aar/{main,test}/*.aar,
#       then its classes.jar (and libs/*.jar) into target/classes (main AARs)
#       or target/test-classes (test-only AARs)
#     - runs aapt: R.java for the app and every library package, plus resources.ap_
#     - writes com/android/tools/test_config.properties for Robolectric
#   android-build.sh certs <basedir> <builddir>
#     - self-signed server keystore + truststore for HTTPS tests
set -euo pipefail
mode=$1; base=$(cd "$2" && pwd); target=$3
mkdir -p "$target"; target=$(cd "$target" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# extract <zip> into the current directory: unzip is much faster than one JVM per archive
extract() {
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1"
  else "${JAR:-jar}" xf "$1"; fi
}
command -v jar >/dev/null 2>&1 || JAR="$(dirname "$(readlink -f "$(command -v java)")")/jar"

case "$mode" in
resources)
  aar=$target/aar
  gen=$target/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen" "$target/classes" "$target/test-classes"
  for scope in main test; do
    out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
    for a in "$aar/$scope"/*.aar; do
      [ -f "$a" ] || continue
      x=${a%.aar}; rm -rf "$x"; mkdir -p "$x"
      (cd "$x" && extract "$a")
    done
    for j in "$aar/$scope"/*/classes.jar "$aar/$scope"/*/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$out" && extract "$j")
    done
  done
  rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

  appPkg=$(grep -o 'package="[^"]*"' "$base/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  res=(); pkgs=()
  for d in "$aar"/main/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && [ "$p" != "$appPkg" ] && pkgs+=("$p")
    fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"
  set +x
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$appPkg
PROPS
  ;;
certs)
  d=$target/certs; mkdir -p "$d"
  if [ ! -f "$d/server.p12" ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
      -dname "CN=stub" -ext "SAN=dns:programs.tvmagazine.example,dns:news.tvmagazine.example,dns:www.magazine.example,dns:www.tvmagazine.example,dns:audience.tvmagazine.example,dns:images.tvmagazine.example,dns:localhost,ip:127.0.0.1" \
      -storetype PKCS12 -keystore "$d/server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore "$d/server.p12" -storepass changeit -file "$d/server.crt"
    keytool -importcert -noprompt -alias server -file "$d/server.crt" \
      -storetype PKCS12 -keystore "$d/truststore.p12" -storepass changeit
  fi
  ;;
*) echo "unknown mode $mode" >&2; exit 2;;
esac
