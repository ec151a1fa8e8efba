#!/bin/bash
# Makes the stand-in database of the suite: MariaDB on 127.0.0.1:3306, database 'echo', user
# 'habitat' (password 'habitat', as in src/main/resources/databases), tables from
# src/main/resources/schema.sql. Where no server answers on 127.0.0.1:3306 it installs Debian's
# mariadb-server and starts it. Idempotent: the schema is loaded only when the database is new.
# Usage: .ci/db.sh [--reset]     --reset drops the database first (all its rows are lost).
set -e
cd "$(dirname "$0")/.."

answers() { (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; }

if ! answers; then
    if [ ! -x /usr/sbin/mariadbd ]; then
        apt-get update -q
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
    fi
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- \
        --user=mysql --bind-address=127.0.0.1 --port=3306
    for i in $(seq 60); do answers && break; sleep 1; done
    answers || { echo "db.sh: MariaDB does not answer on 127.0.0.1:3306" >&2; exit 1; }
fi

if ! command -v mariadb >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-client
fi

# root over TCP (empty password) where allowed, else root over the local socket
if mariadb -h127.0.0.1 -P3306 -uroot -e "select 1" >/dev/null 2>&1; then
    SQL="mariadb -h127.0.0.1 -P3306 -uroot"
else
    SQL="mariadb -uroot"
fi

if [ "$1" = "--reset" ]; then
    $SQL -e "drop database if exists echo"
fi
$SQL <<'SQL'
create user if not exists 'habitat'@'127.0.0.1' identified by 'habitat';
create user if not exists 'habitat'@'localhost' identified by 'habitat';
grant all on echo.* to 'habitat'@'127.0.0.1';
grant all on echo.* to 'habitat'@'localhost';
SQL
if [ -z "$($SQL -N -e "show databases like 'echo'")" ]; then
    $SQL -e "create database echo"
    # the schema is written for the default sql_mode (the programs use sql_mode=ORACLE)
    { echo "set sql_mode='STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION';"
      cat src/main/resources/schema.sql; } | $SQL echo
    echo "db.sh: database echo made from src/main/resources/schema.sql"
else
    echo "db.sh: database echo is there already"
fi
