#!/bin/sh
# Starts the desktop program from this folder, with the arguments given (e.g. -data workspace
# -consoleLog), and starts it again while it exits asking for a restart (exit status 23). This
# folder goes first on PATH, so that the platform finds the updater program HiUpdater.exe here.
cd "$(dirname "$0")" || exit 1
PATH="$PWD:$PATH"
export PATH
while :; do
	java -jar plugins/org.eclipse.equinox.launcher_*.jar "$@"
	status=$?
	[ $status -eq 23 ] || exit $status
done
