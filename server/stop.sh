#!/bin/bash
# Stops Parse Server and the PostgreSQL cluster started by start.sh.
cd "$(dirname "$0")"
pid=$(cat logs/server.pid 2>/dev/null) && kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
rm -f logs/server.pid
[ -f /tmp/istibdel-pg/PG_VERSION ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D /tmp/istibdel-pg -m fast stop >/dev/null 2>&1
true
