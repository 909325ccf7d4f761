#!/bin/sh
# Dumps the DBcps database into data/mysql/DUMPNAME.
# Called by MySQLbase.generateDump as: ../data/mysql/dump.sh LOGIN DUMPNAME
# with the password in MYSQL_PWD, which mysqldump reads.
mysqldump -u "$1" DBcps > "$(dirname "$0")/$2"
