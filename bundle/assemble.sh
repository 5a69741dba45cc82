#!/bin/bash
# Assembles the Eclipse runtime from TARGET/runtime-jars (copied by maven-dependency-plugin) into TARGET/eclipse:
# OSGi bundles are copied; batik, xml-apis-ext and xmlgraphics-commons (no OSGi manifest on Maven Central) are
# wrapped with bnd under the names org.eclipse.e4.ui.css.core requires. The plug-in itself is not included:
# the tests install target/classes, run-eclipse.sh adds the jar.
set -e
T=$1; SRC=$T/runtime-jars; BND=$T/tools/bnd.jar; OUT=$T/eclipse
[ -f "$OUT/.done" ] && [ -z "$(find "$SRC" -newer "$OUT/.done" -name '*.jar' | head -1)" ] && exit 0
rm -rf "$OUT"; mkdir -p "$OUT/plugins"
wrap() { # jar bsn version
  printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s;-split-package:=merge-first\nImport-Package: *;resolution:=optional\n-nouses: true\n-nodefaultversion: true\n' "$2" "$3" "$3" > "$T/wrap-$2.bnd"
  java -jar "$BND" wrap -p "$T/wrap-$2.bnd" -o "$OUT/plugins/$2-$3.jar" "$1" >/dev/null
}
for j in "$SRC"/*.jar; do
  n=$(basename "$j")
  if unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName'; then cp "$j" "$OUT/plugins/"
  else case $n in
      batik-*) b=${n%-*}; v=${n##*-}; v=${v%.jar}; wrap "$j" "org.apache.${b/-/.}" "$v.0" ;;
      xml-apis-ext-*) wrap "$j" org.w3c.css.sac 1.3.0 ;;
      xmlgraphics-commons-*) v=${n#xmlgraphics-commons-}; v=${v%.jar}; wrap "$j" org.apache.xmlgraphics "$v.0" ;;
      *) echo "assemble: not a bundle, left out: $n" ;;
  esac; fi
done
touch "$OUT/.done"
echo "assembled $(ls "$OUT/plugins" | wc -l) bundles into $OUT"
