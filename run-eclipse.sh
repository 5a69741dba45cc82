#!/bin/bash
# usage: ./run-eclipse.sh [workspace]
# Builds if needed, assembles bundle/target/ide (Eclipse 4.37 IDE bundles, stubs, JAXB, the plug-in), serves the
# info-channel stand-in (stubs/infochannel) on 127.0.0.1 and starts the IDE workbench; under Xvfb when DISPLAY is empty.
set -e
cd "$(dirname "$0")"
WS=$(realpath -m "${1:-$HOME/fenvavio-workspace}")
T=$PWD/bundle/target; JAR=$T/com.fenvavio.config-1.0.0.jar; P=$T/eclipse/plugins; IDE=$T/ide
if [ ! -f "$JAR" ] || [ ! -d "$P" ] || [ -n "$(find src stubs pom.xml bundle/pom.xml bundle/assemble.sh \
		-path stubs/target -prune -o -path stubs/infochannel -prune -o -type f -newer "$JAR" -print | head -1)" ]; then
	mvn -B -q -o install -DskipTests || mvn -B -q install -DskipTests
fi
rm -rf "$IDE"; mkdir -p "$IDE/configuration"
cp "$P"/org.eclipse.osgi-[0-9]*.jar "$IDE/"
B=""
for j in "$P"/*.jar "$JAR"; do
	case $(basename "$j") in
		org.eclipse.osgi-[0-9]*) continue ;;
		org.apache.felix.scr-*) s=@1:start ;;
		org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start ;;
		org.eclipse.core.runtime-*) s=@start ;;
		*) s= ;;
	esac
	B="$B,reference:file:$j$s"
done
{
	echo "osgi.bundles=${B#,}"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
	unzip -p "$P"/org.eclipse.platform-[0-9]*.jar plugin.xml 2>/dev/null | grep -q 'id="ide" point="org.eclipse.core.runtime.products"' \
		&& echo "eclipse.product=org.eclipse.platform.ide"
	echo "osgi.configuration.cascaded=false"
} > "$IDE/configuration/config.ini"
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 -m http.server --bind 127.0.0.1 "$PORT" --directory stubs/infochannel >/dev/null 2>&1 &
PIDS=$!
trap 'kill $PIDS 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
	n=99; while [ -e /tmp/.X$n-lock ]; do n=$((n+1)); done
	Xvfb :$n -screen 0 1280x900x24 >/dev/null 2>&1 &
	PIDS="$PIDS $!"; export DISPLAY=:$n; sleep 2
fi
java -Dcom.fenvavio.config.infochannel=http://127.0.0.1:$PORT -jar "$IDE"/org.eclipse.osgi-*.jar \
	-configuration "$IDE/configuration" -data "$WS" -consoleLog -clean
