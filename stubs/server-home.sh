#!/bin/bash
# Stand-in for the server product that bundles PostgreSQL: lays out a fresh server home, as the
# product has it before an upgrade, for the migration library to work on.
#
#   stubs/server-home.sh <folder> <old major: 12 or 14> [--with-data]
#
# <folder>/pgsql         the old PostgreSQL (io.zonky embedded binaries 12.17.0 or 14.15.0; pg_dump, pg_dumpall and
#                        psql are PostgreSQL 15's), its data/ with the product's database appdb,
#                        and ext_conf/postgres_ext.conf; the server is left stopped
# <folder>/conf/database_params.conf, <folder>/bin/initPgsql.sh   the product's settings and init script
# <folder>/build.zip     the new build: PostgreSQL 15 (Debian's postgresql-15) under pgsql/;
#                        with --with-data it also ships an initialised pgsql/data
# <folder>/backup        the backup location
# Run as root; the postgres OS user owns the data folders. Needs Debian's postgresql-15, zip,
# unzip, xz-utils and Maven.
set -euo pipefail
home=$1; major=$2; with_data=${3:-}
pg15=/usr/lib/postgresql/15/bin
case $major in 12) version=12.17.0; method=md5 ;; 14) version=14.15.0; method=scram-sha-256 ;; *) echo "old major must be 12 or 14" >&2; exit 2 ;; esac
case $(uname -m) in aarch64) arch=arm64v8 ;; *) arch=amd64 ;; esac
artifact=io.zonky.test.postgres:embedded-postgres-binaries-linux-$arch:$version
jar=~/.m2/repository/io/zonky/test/postgres/embedded-postgres-binaries-linux-$arch/$version/embedded-postgres-binaries-linux-$arch-$version.jar
[ -f "$jar" ] || mvn -q dependency:get -Dartifact="$artifact" >&2

as_postgres() { su postgres -c "cd /; $1"; }
wrap() { # wrap <bin folder> <program>: a program of PostgreSQL 15 run from the folder
    printf '#!/bin/sh\nexec %s/%s "$@"\n' "$pg15" "$2" > "$1/$2"; chmod 755 "$1/$2"
}
port=$((20000 + RANDOM % 20000))
while (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null || (exec 3<>/dev/tcp/127.0.0.1/$((port + 1))) 2>/dev/null; do port=$((port + 2)); done

mkdir -p "$home"; home=$(cd "$home" && pwd); chmod 755 "$home"
rm -rf "$home/pgsql" "$home/backup" "$home/logs" "$home/.build"
mkdir -p "$home/pgsql/ext_conf" "$home/pgsql/data" "$home/conf" "$home/bin" "$home/backup"
unzip -p "$jar" '*.txz' | tar -xJ -C "$home/pgsql"
for program in pg_dump pg_dumpall psql; do wrap "$home/pgsql/bin" $program; done
printf 'wal_keep_segments = 16\nmax_wal_senders = 5\n' > "$home/pgsql/ext_conf/postgres_ext.conf"

cat > "$home/conf/database_params.conf" <<CONF
url=jdbc:postgresql://localhost:$port/appdb
username=appuser
password=appPass
superuser_pass=superPass
CONF

cat > "$home/bin/initPgsql.sh" <<'INIT'
#!/bin/sh
# Stand-in for the server product's init script: creates <dbHome>/data, or prepares the one a
# build ships, for the given password method and, when given, superuser password.
#   initPgsql.sh <dbHome> <method> [<password>]
set -e
data="$1/data"
cd /
if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data"; chown postgres "$data"
    pwfile=$(mktemp); printf '%s\n' "$3" > "$pwfile"; chown postgres "$pwfile"
    su postgres -c "'$1/bin/initdb' -D '$data' -U postgres -E UTF8 --locale=C --auth=$2 --pwfile='$pwfile'"
    rm -f "$pwfile"
    echo "password_encryption = '$2'" >> "$data/postgresql.conf"
else
    chown -R postgres "$data"; chmod 700 "$data"
    sed -i -E "s/(md5|scram-sha-256|trust)[[:space:]]*$/$2/" "$data/pg_hba.conf"
    echo "password_encryption = '$2'" >> "$data/postgresql.conf"
    if [ -n "$3" ]; then
        printf "ALTER ROLE postgres PASSWORD '%s';\n" "$(printf '%s' "$3" | sed "s/'/''/g")" | su postgres -c "'$1/bin/postgres' --single -D '$data' postgres"
    fi
fi
INIT
chmod 755 "$home/bin/initPgsql.sh"

# The old server: the product's database, owned by its login role, with a foreign-key chain.
data=$home/pgsql/data
chown postgres "$data"
printf 'superPass\n' > "$home/.pw"; chown postgres "$home/.pw"
as_postgres "'$home/pgsql/bin/initdb' -D '$data' -U postgres -E UTF8 --locale=C --auth=$method --pwfile='$home/.pw'" > /dev/null
rm -f "$home/.pw"
as_postgres "mkdir -p '$data/pg_log' && '$home/pgsql/bin/pg_ctl' -D '$data' -l '$data/pg_log/postgresql.log' -o '-p $port -k /tmp' -w start" > /dev/null
export PGPASSWORD=superPass
"$pg15/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p $port -U postgres -d postgres <<'SQL'
CREATE ROLE appuser LOGIN PASSWORD 'appPass';
CREATE DATABASE appdb OWNER appuser;
\c appdb
CREATE EXTENSION pgcrypto;
SET ROLE appuser;
CREATE TABLE customer (id int PRIMARY KEY, name varchar(100) NOT NULL);
CREATE TABLE orders (id int PRIMARY KEY, customer_id int NOT NULL REFERENCES customer (id), placed date);
CREATE TABLE order_item (id int PRIMARY KEY, order_id int NOT NULL REFERENCES orders (id), product text, quantity int CHECK (quantity > 0));
CREATE TABLE event_log (id int PRIMARY KEY, customer_id int REFERENCES customer (id), message text);
CREATE INDEX event_log_customer ON event_log (customer_id);
CREATE TABLE "CaseNote" (id int PRIMARY KEY, customer_id int NOT NULL REFERENCES customer (id), note text);
CREATE TABLE dbcredentialsaudit (username varchar(100) PRIMARY KEY, password bytea, last_modified_time timestamp);
INSERT INTO customer SELECT i, 'customer ' || i FROM generate_series(1, 50) i;
INSERT INTO orders SELECT i, 1 + i % 50, date '2026-01-01' + i FROM generate_series(1, 200) i;
INSERT INTO order_item SELECT i, 1 + i % 200, 'product ' || i % 7, 1 + i % 5 FROM generate_series(1, 1000) i;
INSERT INTO event_log SELECT i, 1 + i % 50, 'event ' || i FROM generate_series(1, 300) i;
INSERT INTO "CaseNote" SELECT i, i, 'note ' || i FROM generate_series(1, 4) i;
-- The audit row keeps an older password, which the upgrade sets right.
INSERT INTO dbcredentialsaudit VALUES ('postgres', pgp_sym_encrypt('oldSuperPass', 'stand-in-framework-key'), now());
SQL
as_postgres "'$home/pgsql/bin/pg_ctl' -D '$data' -m fast -w stop" > /dev/null

# The new build.
build=$home/.build/pgsql
mkdir -p "$build/bin" "$build/ext_conf"
for program in $(ls "$pg15"); do wrap "$build/bin" "$program"; done
printf '# settings of the new build\n' > "$build/ext_conf/postgres_ext.conf"
if [ "$with_data" = --with-data ]; then
    mkdir -p "$build/data"; chown postgres "$build/data"
    printf 'superPass\n' > "$home/.pw"; chown postgres "$home/.pw"
    as_postgres "'$build/bin/initdb' -D '$build/data' -U postgres -E UTF8 --locale=C --auth=scram-sha-256 --pwfile='$home/.pw'" > /dev/null
    rm -f "$home/.pw"
fi
rm -f "$home/build.zip"
(cd "$home/.build" && zip -qr "$home/build.zip" pgsql)
rm -rf "$home/.build"
echo "server home $home: PostgreSQL $version on port $port, build $home/build.zip"
