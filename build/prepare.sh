#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, merges their classes into
# target/aar-classes.jar, links the app's and the libraries' resources with Debian's aapt
# (R for com.veldelix and each library package), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# Nothing to do while the resources, the manifest and the libraries are older than the last link.
if [ -f "$t/app.ap_" ] && [ -f "$t/stub.jks" ] && [ -f "$t/test-classes/com/android/tools/test_config.properties" ] \
  && [ -z "$(find src/main/res src/main/AndroidManifest.xml build/prepare.sh "$t/aar" -newer "$t/app.ap_" -print -quit)" ]; then
  exit 0
fi
x=$t/aar-x
r=$t/generated-sources/r
rm -rf "$x" "$r" "$t/aar-merge"
mkdir -p "$x" "$r" "$t/aar-merge" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$t"/aar/*.aar; do
  d=$x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/aar-merge"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
find "$t/aar-merge/META-INF" -type f ! -name "*.kotlin_module" -delete
(cd "$t/aar-merge" && jar cf ../aar-classes.jar .)

# What Debian's aapt (API 29) cannot read in newer library resources.
find "$x" -path '*/res/*' -maxdepth 4 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?' -prune -exec rm -rf {} +
python3 - "$x" <<'EOF'
import glob, re, sys
for f in glob.glob(sys.argv[1] + '/*/res/values*/*.xml'):
    s = open(f, encoding='utf-8').read()
    s = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
    s = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', s)
    def once(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            n = re.search(r'<attr name="([^"]+)"', line)
            if n and n.group(1) in seen and line.strip().endswith('/>'):
                continue
            if n:
                seen.add(n.group(1))
            out.append(line)
        return '\n'.join(out)
    s = re.sub(r'<declare-styleable.*?</declare-styleable>', once, s, flags=re.S)
    open(f, 'w', encoding='utf-8').write(s)
for f in glob.glob(sys.argv[1] + '/*/res/layout*/*.xml'):
    s = open(f, encoding='utf-8').read()
    open(f, 'w', encoding='utf-8').write(s.replace('"@id/', '"@+id/'))
EOF

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com\.veldelix$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" --extra-packages "$extra" -F "$t/app.ap_"

# core reads R.styleable.<X>_android_lStar: give it the index of <X>_lStar.
find "$r" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int )([A-Za-z0-9_]+)_lStar( ?= ?[0-9]+;)/&\n\1\3_android_lStar\4/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.veldelix
EOF

# The stub backend's certificate, trusted by the app's JVM in the tests and the start.
[ -f "$t/stub.jks" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:suggestqueries.google.com,dns:feeds.soundcloud.com,dns:localhost,ip:127.0.0.1 \
  -keystore "$t/stub.jks" -storepass changeit -keypass changeit >/dev/null 2>&1
