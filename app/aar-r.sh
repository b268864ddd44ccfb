#!/bin/bash
# Writes the R class of each AAR named in "$2" ("aar-file-stem:java.package" pairs, colon-separated
# inside, space-separated between) from its R.txt, under the source root "$1". Debian's aapt cannot
# compile the AARs' own resources: an id the app declares too keeps the app's value (given in the
# app's R.java, "$3"), so library and app code key the same view tags; other ids get distinct
# values of their own (a view tag needs an id with a non-zero package byte); every other value is
# the one R.txt gives.
set -euo pipefail
out=$1
app_ids=$(awk '/public static final class id/ { inside = 1; next } inside && /}/ { inside = 0 }
  inside && /int / { sub(/.*int /, ""); sub(/;.*/, ""); sub(/=/, " "); print }' "$3")
for pair in $2; do
  stem=${pair%%:*}
  pkg=${pair#*:}
  dir="$out/${pkg//.//}"
  mkdir -p "$dir"
  unzip -p "$(dirname "$0")/../target/aar/files/$stem.aar" R.txt | sort -s -k2,2 | awk -v pkg="$pkg" -v app_ids="$app_ids" '
    BEGIN {
      count = split(app_ids, words, /[ \n]+/)
      for (i = 1; i < count; i += 2) app[words[i]] = words[i + 1]
      print "package " pkg ";\n\npublic final class R {"; n = 0
    }
    {
      if ($2 != type) { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
      if ($1 == "int[]") {
        values = $0; sub(/^[^{]*\{/, "", values); sub(/\}.*$/, "", values)
        print "        public static final int[] " $3 " = {" values "};"
      } else {
        value = $4
        if (type == "id") value = ($3 in app) ? app[$3] : sprintf("0x7f7f%04x", n++)
        print "        public static final int " $3 " = " value ";"
      }
    }
    END { if (type != "") print "    }"; print "}" }' > "$dir/R.java"
done
