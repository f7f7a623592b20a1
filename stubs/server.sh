#!/bin/sh
# Starts or stops the stand-in for the teacher's task server (Debian's apache2, see httpd.conf).
# Usage: sh stubs/server.sh start|stop
STUBS=$(cd "$(dirname "$0")" && pwd)
RUNDIR=${TMPDIR:-/tmp}/sqlchecker-httpd
mkdir -p "$RUNDIR"
export STUBS RUNDIR
exec /usr/sbin/apache2 -f "$STUBS/httpd.conf" -k "$1"
