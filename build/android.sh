#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unpacks each AAR's
# classes.jar into target/classes, writes each library's R class from its R.txt (aapt can't
# compile androidx's own res), and packs the app's resources for Robolectric with aapt.
set -euo pipefail
target=$1; work=$target/aar-unpacked; gen=$target/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes"
for aar in "$target"/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml -d "$dir" || true
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -s "$dir/R.txt" ]; then
    echo "package $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"; cat "$dir/R.txt"
  fi
done > "$work/R.all"
# The ids in R.txt are 0x0: each type gets a number TT and each name of it a counter NNNN, so ids
# are 0x7eTTNNNN, the same for one type and name in every package. Styleable indexes stay.
awk -v gen="$gen" '
function fresh(type) { if (!(type in number)) number[type] = ++types; return sprintf("0x%x", 2113929216 + number[type] * 65536 + ++count[type]) }
/^package / { package = $2; packages[package] = 1; next }
NF < 4 || seen[package, $2, $3]++ { next }
{
  if ($1 == "int[]") { value = ""; for (i = 5; i < NF; i++) value = value (value == "" ? "" : ", ") fresh("[]"); value = "{ " value " }" }
  else if ($2 == "styleable") value = $4
  else { if (!(($2, $3) in id)) id[$2, $3] = fresh($2); value = id[$2, $3] }
  if (!((package, $2) in body)) kinds[package] = kinds[package] " " $2
  body[package, $2] = body[package, $2] "    public static " $1 " " $3 " = " value ";\n"
}
END {
  for (package in packages) {
    folder = package; gsub(/\./, "/", folder); system("mkdir -p " gen "/" folder); file = gen "/" folder "/R.java"
    printf "package %s;\n\npublic final class R {\n", package > file
    split(substr(kinds[package], 2), list, " ")
    for (k in list) printf "  public static final class %s {\n%s  }\n", list[k], body[package, list[k]] > file
    print "}" > file; close(file)
  }
}' "$work/R.all"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The API stand-in's certificate for api-vehiculo.example (stubs/server), and a trust store with it
# for the app's JVM: made once per build folder.
if [ ! -f "$target/trust.p12" ]; then
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api-vehiculo.example \
    -ext SAN=dns:api-vehiculo.example -storetype PKCS12 -keystore "$target/api.p12" -storepass stand-in -keypass stand-in
  keytool -exportcert -alias api -keystore "$target/api.p12" -storepass stand-in -file "$target/api.crt"
  keytool -importcert -noprompt -alias api -file "$target/api.crt" -storetype PKCS12 -keystore "$target/trust.p12" -storepass stand-in
fi
