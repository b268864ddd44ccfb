#!/bin/bash
# Writes the R class of each AAR named in "$2" ("aar-file-stem:java.package" pairs, colon-separated
# inside, space-separated between) from its R.txt, under the source root "$1". Debian's aapt cannot
# compile the AARs' own resources, so ids get distinct values of their own (view tags need an id
# with a non-zero package byte); every other value is the one R.txt gives.
set -euo pipefail
out=$1
for pair in $2; do
  stem=${pair%%:*}
  pkg=${pair#*:}
  dir="$out/${pkg//.//}"
  mkdir -p "$dir"
  unzip -p "$(dirname "$0")/../target/aar/files/$stem.aar" R.txt | sort -s -k2,2 | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\n\npublic final class R {"; n = 0 }
    {
      if ($2 != type) { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
      if ($1 == "int[]") {
        values = $0; sub(/^[^{]*\{/, "", values); sub(/\}.*$/, "", values)
        print "        public static final int[] " $3 " = {" values "};"
      } else {
        value = (type == "id") ? sprintf("0x7f7f%04x", n++) : $4
        print "        public static final int " $3 " = " value ";"
      }
    }
    END { if (type != "") print "    }"; print "}" }' > "$dir/R.java"
done
