#!/bin/bash
# Starts a PostgreSQL 15 cluster of its own (127.0.0.1:5433) and Parse Server (127.0.0.1:1337/parse), then seeds. Idempotent.
set -e
cd "$(dirname "$0")"
BIN=/usr/lib/postgresql/15/bin
DATA=/tmp/istibdel-pg
if [ ! -x $BIN/initdb ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15 postgresql-15-postgis-3
fi
[ -d node_modules ] || npm ci
if [ ! -f $DATA/PG_VERSION ]; then
  install -d -o postgres -g postgres $DATA
  runuser -u postgres -- $BIN/initdb -D $DATA -U postgres -A trust >/dev/null
  printf "listen_addresses='127.0.0.1'\nport=5433\nunix_socket_directories='$DATA'\n" >> $DATA/postgresql.conf
fi
runuser -u postgres -- $BIN/pg_ctl -D $DATA status >/dev/null || runuser -u postgres -- $BIN/pg_ctl -D $DATA -w -l $DATA/log start >/dev/null
psql() { PGOPTIONS=--client-min-messages=warning $BIN/psql -h 127.0.0.1 -p 5433 -U postgres -qtA "$@"; }
[ "$(psql -c "SELECT 1 FROM pg_database WHERE datname='istibdel'")" = 1 ] || psql -c 'CREATE DATABASE istibdel'
psql -d istibdel -c 'CREATE EXTENSION IF NOT EXISTS postgis'
mkdir -p logs
if ! kill -0 "$(cat logs/server.pid 2>/dev/null)" 2>/dev/null; then
  nohup node index.js >logs/server.log 2>&1 &
  echo $! >logs/server.pid
fi
node seed.js
