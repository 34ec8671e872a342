<?php
// Part of the stand-in web service (see README.md): opens the PostgreSQL database that the
// form fields posted by WebService name (DBhostname, DBname, DBusername, DBpassword).
function db()
{
    return @pg_connect(sprintf("host='%s' dbname='%s' user='%s' password='%s'",
        addslashes($_POST['DBhostname'] ?? ''), addslashes($_POST['DBname'] ?? ''),
        addslashes($_POST['DBusername'] ?? ''), addslashes($_POST['DBpassword'] ?? '')));
}
