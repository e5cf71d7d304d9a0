#!/usr/bin/env bash
# Starts the viewer from the layout that `mvn package` assembles in 002_ftraceviewer/target/rcp.
# Usage: ./ftraceviewer.sh [-f FILE...] [-detail|-detail1|-detail2|-detail3|-memory_vector_load]
# The workspace is FTRACEVIEWER_DATA (default: ~/.ftraceviewer/workspace).
set -e
rcp="$(cd "$(dirname "$0")" && pwd)/002_ftraceviewer/target/rcp"
exec java -jar "$rcp/plugins/org.eclipse.equinox.launcher.jar" -install "$rcp" -framework org.eclipse.osgi.jar \
	-configuration "$rcp/configuration" -data "${FTRACEVIEWER_DATA:-$HOME/.ftraceviewer/workspace}" \
	-consoleLog -clean -clearPersistedState "$@"
