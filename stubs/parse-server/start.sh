#!/bin/bash
# Starts the app's backend from scratch: installs what is missing, starts PostgreSQL, recreates
# the database (with PostGIS), starts Parse Server detached (PID in server.pid, log in
# server.log), waits until it answers and loads the sample data (seed.js). Run as root.
# Stop it with stop.sh.
set -e
cd "$(dirname "$0")"

missing=no
for c in pg_ctlcluster aapt unzip; do
    command -v "$c" > /dev/null || missing=yes
done
for f in /usr/lib/postgresql/15/bin/postgres \
         /usr/share/postgresql/15/extension/postgis.control \
         /usr/share/android-framework-res/framework-res.apk \
         /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf; do
    [ -e "$f" ] || missing=yes
done
if [ "$missing" = yes ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3 \
        aapt android-framework-res unzip fonts-dejavu-core
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

# A server from an earlier start is stopped first
[ -f server.pid ] && bash stop.sh

# PostgreSQL, and a fresh database
pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_ctlcluster 15 main status > /dev/null 2>&1 || pg_ctlcluster 15 main start
(cd / && PGOPTIONS='--client-min-messages=warning' runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS cleanit WITH (FORCE);
DROP ROLE IF EXISTS cleanit;
CREATE ROLE cleanit LOGIN PASSWORD 'cleanit';
CREATE DATABASE cleanit OWNER cleanit;
\c cleanit
CREATE EXTENSION postgis;
SQL
)

# Parse Server
rm -rf files
: > mail.log
setsid nohup node server.js > server.log 2>&1 < /dev/null &
pid=$!
echo "$pid" > server.pid

health() {
    node -e "fetch('http://localhost:1337/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"
}
deadline=$((SECONDS + 60))
until health; do
    if ! kill -0 "$pid" 2> /dev/null || [ $SECONDS -ge $deadline ]; then
        echo "Parse Server did not start; server.log:" >&2
        cat server.log >&2
        exit 1
    fi
    sleep 1
done
if ! kill -0 "$pid" 2> /dev/null; then
    echo "Parse Server exited (is another server on port 1337?); server.log:" >&2
    cat server.log >&2
    exit 1
fi
echo "Parse Server is up at http://localhost:1337/parse/ (PID $pid)"

node seed.js
