#!/usr/bin/env bash
# Builds the plug-in with its stand-ins and an Eclipse IDE workbench from Maven Central (host/), then starts that
# workbench with the plug-in installed, under Xvfb when there is no display.
#
#   ./start.sh [workspace-folder]      (default: a fresh folder under run/)
#
# Environment (all optional):
#   SKIP_BUILD=1   reuse host/target/plugins from an earlier build
#   FOREGROUND=1   run in the foreground (default: background, log in run/eclipse.log, pid in run/eclipse.pid)
#   CONSOLE_PORT   open the Equinox console on 127.0.0.1:<port>
#   CRT_INSTALL    folder whose bin/ holds fzmparser (default: stubs/, the stand-in)
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export CRT_INSTALL="${CRT_INSTALL:-$HERE/stubs}"
PLUGINS="$HERE/host/target/plugins"
RUN_DIR="$HERE/run"
CONSOLE_PORT="${CONSOLE_PORT:-}"
[ "${SKIP_BUILD:-0}" = 1 ] || (cd "$HERE" && mvn -B -q -Phost package -DskipTests)

mkdir -p "$RUN_DIR/configuration" "$RUN_DIR/plugins"
WORKSPACE="${1:-$(mktemp -d "$RUN_DIR/ws.XXXXXX")}"
mkdir -p "$WORKSPACE"
WORKSPACE="$(cd "$WORKSPACE" && pwd)"

manifest() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null \
  | tr -d '\r' | awk '/^ /{sub(/^ /,"");printf "%s",$0;next}{printf "\n%s",$0}END{print ""}'; }

# the few bundles that must be started explicitly; every other one starts by its lazy activation policy
start_spec() {
  case "$1" in
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle) echo "@2:start" ;;
    org.eclipse.core.runtime) echo "@4:start" ;;
    org.eclipse.equinox.console|org.apache.felix.gogo.runtime|org.apache.felix.gogo.command|org.apache.felix.gogo.shell)
      [ -n "$CONSOLE_PORT" ] && echo "@4:start" || echo "" ;;
    *) echo "" ;;
  esac
}

FRAMEWORK="" LAUNCHER="" BUNDLES=()
for b in "$PLUGINS"/*.jar; do
  mf="$(manifest "$b")"
  bsn="$(printf '%s\n' "$mf" | grep -i '^Bundle-SymbolicName:' | head -1 | sed 's/^[^:]*:[[:space:]]*//; s/;.*//; s/[[:space:]]*$//')"
  [ -n "$bsn" ] || continue
  case "$bsn" in
    org.eclipse.osgi) FRAMEWORK="$b"; continue ;;
    org.eclipse.equinox.launcher) LAUNCHER="$b"; continue ;;
  esac
  spec="$(start_spec "$bsn")"
  printf '%s\n' "$mf" | grep -qi '^Fragment-Host:' && spec=""
  BUNDLES+=("reference:file:$b$spec")
done
# the launcher looks for plugins/org.eclipse.osgi_<version>.jar in the install area
rm -f "$RUN_DIR"/plugins/org.eclipse.osgi_*.jar
ln -s "$FRAMEWORK" "$RUN_DIR/plugins/$(basename "$FRAMEWORK" | sed 's/^org\.eclipse\.osgi-/org.eclipse.osgi_/')"

cat > "$RUN_DIR/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${BUNDLES[*]}")
osgi.bundles.defaultStartLevel=4
osgi.install.area=file:$RUN_DIR/
osgi.instance.area=file:$WORKSPACE/
osgi.user.area=file:$RUN_DIR/user/
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
osgi.noShutdown=false
osgi.clean=true
osgi.compatibility.bootdelegation=true
eclipse.consoleLog=true
osgi.ws=gtk
osgi.os=linux
osgi.arch=$(uname -m | sed 's/amd64/x86_64/')
INI

if [ -z "${DISPLAY:-}" ]; then
  n=99; while [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
  export DISPLAY=:$n
  Xvfb "$DISPLAY" -screen 0 1600x1000x24 -nolisten tcp >"$RUN_DIR/xvfb.log" 2>&1 &
  echo $! > "$RUN_DIR/xvfb.pid"
  for _ in $(seq 50); do xdpyinfo -display "$DISPLAY" >/dev/null 2>&1 && break; sleep 0.1; done
fi

export NO_AT_BRIDGE=1 GDK_BACKEND=x11 SWT_GTK3=1
CMD=("$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -Xmx1g -Dgosh.args=--nointeractive
     -cp "$LAUNCHER" org.eclipse.equinox.launcher.Main -install "$RUN_DIR"
     -configuration "file:$RUN_DIR/configuration/" -data "$WORKSPACE" -consoleLog -nosplash)
[ -n "$CONSOLE_PORT" ] && CMD+=(-console "127.0.0.1:$CONSOLE_PORT")
echo "workspace $WORKSPACE, display $DISPLAY"
if [ "${FOREGROUND:-0}" = 1 ]; then
  exec "${CMD[@]}"
fi
"${CMD[@]}" >"$RUN_DIR/eclipse.log" 2>&1 </dev/null &
echo $! > "$RUN_DIR/eclipse.pid"
echo "eclipse pid $(cat "$RUN_DIR/eclipse.pid"), log $RUN_DIR/eclipse.log"
