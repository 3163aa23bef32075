# Sourced by build.sh and start.sh: installs the Debian packages a fresh machine lacks, fetches
# Maven 3.9 (Tycho 4 needs it) through the machine's Maven, and sets XVFB when there is no display.
need=()
for c in xvfb-run:xvfb xwininfo:x11-utils import:imagemagick xdotool:xdotool unzip:unzip; do
  command -v "${c%%:*}" >/dev/null || need+=("${c#*:}")
done
ldconfig -p | grep -q libgtk-3.so.0 || need+=(libgtk-3-0)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q "${need[@]}"
fi
MVN_HOME=$HOME/.cache/jalnolix-maven/apache-maven-3.9.9
if [ ! -x "$MVN_HOME/bin/mvn" ]; then
  mkdir -p "$HOME/.cache/jalnolix-maven"
  (cd "$HOME/.cache/jalnolix-maven" &&
   mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory=. &&
   unzip -q -o apache-maven-3.9.9-bin.zip)
fi
MVN=$MVN_HOME/bin/mvn
XVFB=()
[ -n "${DISPLAY:-}" ] || XVFB=(xvfb-run -a -s '-screen 0 1280x1024x24')
export GSETTINGS_BACKEND=memory
