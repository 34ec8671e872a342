#!/bin/bash
# Starts the stand-in back end (see README.md): PostgreSQL with a new database smdoil (role
# smdoil, password smdoil) made from src/main/sql/schema.sql, and stubs/php (pgConnect.php and
# the report scripts in Formspdf/) served by php -S on 127.0.0.1, port $PORT (8765), in place
# of any server of this checkout or another that was serving there.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
read -r version cluster _ < <(pg_lsclusters -h)
pg_ctlcluster "$version" "$cluster" start > /dev/null 2>&1 || true
psql() { su postgres -c "psql -qtA -v ON_ERROR_STOP=1 $*"; }
[ "$(psql "-c \"select 1 from pg_roles where rolname = 'smdoil'\"")" = 1 ] ||
    psql "-c \"create role smdoil login password 'smdoil'\""
psql "-c 'drop database if exists smdoil'"
psql "-c 'create database smdoil owner smdoil'"
PGPASSWORD=smdoil command psql -qX -v ON_ERROR_STOP=1 -h 127.0.0.1 -U smdoil -d smdoil -f src/main/sql/schema.sql
pkill -f "php -S 127.0.0.1:$PORT " && sleep 0.5 || true
mkdir -p target
nohup php -S 127.0.0.1:$PORT -t stubs/php > target/php.log 2>&1 &
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.1; done
echo "back end on http://127.0.0.1:$PORT/pgConnect.php"
