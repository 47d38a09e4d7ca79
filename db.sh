#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it, and loads the schema
# into a fresh database: bash db.sh [name] (default lab; user lab, password lab, on 127.0.0.1:5432).
set -e
db=${1:-lab}
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /etc/postgresql 2>/dev/null)" ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main start 2>/dev/null || true
until su postgres -c "psql -qc 'select 1'" >/dev/null 2>&1; do sleep 1; done
su postgres -c "psql -qc \"create role lab login password 'lab'\"" 2>/dev/null || true
su postgres -c "dropdb --if-exists $db && createdb -O lab $db"
PGPASSWORD=lab psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U lab -d "$db" -f src/main/resources/schema.sql > /dev/null
