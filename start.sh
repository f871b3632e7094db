#!/bin/bash
# Starts RPMMS in MicroEmulator's window, with the stand-in servers of stubs/ on 127.0.0.1:8081.
# Run state (RMS, file roots, the stand-in's data folder) lives in target/run; `rm -rf target/run` starts afresh.
# Arguments go to org.microemu.app.Main: `--device org/microemu/device/default/keypad.xml` runs on a keypad phone.
# RPMMS_RUN (run folder), RPMMS_IP (loopback address of the stand-in) and RPMMS_CLASSES (compiled classes, skips
# the build) let several runs share a machine.
set -e
cd "$(dirname "$0")"
RUN=${RPMMS_RUN:-$PWD/target/run}
IP=${RPMMS_IP:-127.0.0.1}
CLASSES=${RPMMS_CLASSES:-target/classes}
if [ -z "$RPMMS_CLASSES" ]; then
  mvn -B -q package -DskipTests
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
if [ ! -d "$RUN" ]; then
  mkdir -p "$RUN/home/.microemulator" "$RUN/files/c/photo" "$RUN/files/e"
  cp -r stubs/data "$RUN/data"
  cp stubs/data/mail/13800000000@163.com/0003-attach.files/* "$RUN/files/c/photo/"
  cat > "$RUN/home/.microemulator/config2.xml" <<EOF
<config>
  <extensions><extension>
    <className>org.microemu.cldc.file.FileSystem</className>
    <properties><property name="fsRoot" value="$RUN/files/"/></properties>
  </extension></extensions>
  <system-properties>
    <system-property name="microedition.configuration" value="CLDC-1.1"/>
    <system-property name="microedition.pim.version" value="1.0"/>
    <system-property name="video.snapshot.encodings" value="encoding=jpeg"/>
  </system-properties>
</config>
EOF
fi
# the code's host names stay as they are; this JVM resolves them to this machine
printf "$IP link-balancer.example java.service.example update.example\n127.0.0.1 localhost\n" > "$RUN/hosts"
CP="$CLASSES:$PWD/stubs/device:$(cat target/cp.txt)"
java -cp "$CP" standin.MailServer "$RUN/data" 8081 $IP > "$RUN/standin.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1024x768x24 -nolisten tcp > /dev/null 2>&1 &
  trap 'kill $SERVER $! 2>/dev/null' EXIT
  export DISPLAY=:99
  sleep 1
fi
java -Djdk.net.hosts.file="$RUN/hosts" -Dhttp.proxyHost=$IP -Dhttp.proxyPort=8081 \
     -Duser.home="$RUN/home" -Drpmms.pim.file="$RUN/pim-contacts.txt" -cp "$CP" \
     org.microemu.app.Main com.netease.rpmms.RPMMSMIDlet "$@"
