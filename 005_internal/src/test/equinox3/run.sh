#!/usr/bin/env bash
# Starts the Equinox 3.9.1 framework with 005_internal as its framework extension and the sample
# tool bundle (test data) installed, with the framework console on stdin. Build first:
# mvn -B -pl 005_internal package. Assembles 005_internal/target/equinox3 (plugins/, configuration/).
set -e
cd "$(dirname "$0")/../../.."   # 005_internal
T=target/equinox3
rm -rf $T && mkdir -p $T/plugins $T/configuration $T/home
for a in org.eclipse.tycho:org.eclipse.osgi:3.9.1.v20130814-1242 org.eclipse.platform:org.eclipse.equinox.launcher:1.7.100; do
	mvn -B -q dependency:copy -Dartifact=$a -DoutputDirectory=$T/plugins
done
cp target/005_internal-1.0.0-SNAPSHOT.jar $T/plugins/com.obvelin.huawei.platform.osgi_1.0.0.jar
B=$T/plugins/com.obvelin.huawei.sampletool
cp -r src/test/bundles/com.obvelin.huawei.sampletool $B
mkdir -p $B/com/obvelin/huawei/sampletool
# its activator as a tool packed for another p2.inf: every byte's high bit flipped
LC_ALL=C tr '\000-\377' '\200-\377\000-\177' <target/test-classes/com/obvelin/huawei/sampletool/Activator.class \
	>$B/com/obvelin/huawei/sampletool/Activator.class
cp src/test/equinox3/config.ini $T/configuration/
# the hooks keep their files in java.home when it is writable, else in user.home: as root, run as nobody
RUN=
if [ "$(id -u)" = 0 ]; then
	chmod -R a+rwX $T
	RUN="setpriv --reuid=65534 --regid=65534 --clear-groups"
fi
cd $T
exec $RUN java -Duser.home="$PWD/home" -jar plugins/org.eclipse.equinox.launcher-1.7.100.jar -console -consoleLog "$@"
