#!/usr/bin/env bash
# Starts Debian's PostgreSQL when nothing answers on 127.0.0.1:5432, then (re)creates the
# databases lanmenix and lanmenix_test (or those named as arguments) for role lanmenix and loads
# db/schema.sql into them. Run it as root or as a user that may run commands as postgres.
set -euo pipefail
cd "$(dirname "$0")"
up() { (echo > /dev/tcp/127.0.0.1/5432) 2>/dev/null; }
if ! up; then
  if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  fi
  ver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
  pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
  pg_ctlcluster "$ver" main start
  for i in $(seq 30); do up && break; sleep 1; done
fi
as_pg() { if [ "$(id -un)" = postgres ]; then "$@"; else runuser -u postgres -- "$@"; fi; }
as_pg psql -q -v ON_ERROR_STOP=1 -c "DO \$\$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'lanmenix') THEN
    CREATE ROLE lanmenix LOGIN PASSWORD 'lanmenix';
  END IF; END \$\$;"
for db in "${@:-lanmenix lanmenix_test}"; do
  for d in $db; do
    as_pg dropdb --if-exists "$d"
    as_pg createdb -O lanmenix "$d"
    PGPASSWORD=lanmenix psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U lanmenix -d "$d" -f schema.sql
    echo "database $d ready"
  done
done
