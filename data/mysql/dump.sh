#!/bin/sh
# Dumps the DBcps database into data/mysql/DUMPNAME.
# Called by MySQLbase.generateDump as: ../data/mysql/dump.sh LOGIN PASSWD DUMPNAME
mysqldump -u "$1" -p"$2" DBcps > "$(dirname "$0")/$3"
