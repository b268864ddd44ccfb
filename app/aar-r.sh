#!/bin/bash
# Writes the R class of each AAR named in "$2" ("aar-file-stem:java.package" pairs, colon-separated
# inside, space-separated between) from its R.txt, under the source root "$1". Debian's aapt cannot
# compile the AARs' own resources: a resource the app declares too keeps the app's value (given in
# the app's R.java, "$3"; a styleable keeps the app's array and indices), so library and app code
# key the same view tags and the library finds the stand-in resources the app gives it; other ids
# get distinct values of their own, also across libraries (a view tag needs an id with a non-zero
# package byte); every other value is the one R.txt gives.
set -euo pipefail
out=$1
app_values=$(mktemp)
trap 'rm -f "$app_values"' EXIT
awk '/public static final class / { type = $5; next }
  collecting { array = array $0; if ($0 ~ /}/) { sub(/}.*/, "", array); gsub(/[ \t]/, "", array); print type, name, array; collecting = 0 }; next }
  /public static final int\[\] / { line = $0; sub(/.*int\[\] /, "", line); name = line; sub(/ *=.*/, "", name)
    array = line; sub(/^[^{]*\{/, "", array); collecting = 1
    if (array ~ /}/) { sub(/}.*/, "", array); gsub(/[ \t]/, "", array); print type, name, array; collecting = 0 }; next }
  /public static final int / { line = $0; sub(/.*int /, "", line); sub(/;.*/, "", line); gsub(/ /, "", line); sub(/=/, " ", line); print type, line }' "$3" > "$app_values"
lib=0
for pair in $2; do
  base=$(( 0x7f7f0000 - lib * 0x10000 )); lib=$(( lib + 1 ))
  stem=${pair%%:*}
  pkg=${pair#*:}
  dir="$out/${pkg//.//}"
  mkdir -p "$dir"
  unzip -p "$(dirname "$0")/../target/aar/files/$stem.aar" R.txt | sort -s -k2,2 | awk -v pkg="$pkg" -v app_values="$app_values" -v base="$base" '
    BEGIN {
      while ((getline line < app_values) > 0) { split(line, words, " "); app[words[1] SUBSEP words[2]] = words[3] }
      print "package " pkg ";\n\npublic final class R {"; n = 0
    }
    {
      if ($2 != type) { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
      key = type SUBSEP $3
      if ($1 == "int[]") {
        values = $0; sub(/^[^{]*\{/, "", values); sub(/\}.*$/, "", values)
        if (key in app) values = app[key]
        print "        public static final int[] " $3 " = {" values "};"
      } else {
        value = $4
        if (key in app) value = app[key]
        else if (type == "id") value = sprintf("0x%08x", base + n++)
        print "        public static final int " $3 " = " value ";"
      }
    }
    END { if (type != "") print "    }"; print "}" }' > "$dir/R.java"
done
