<?php
// Stand-in for the web service's pgConnect.php (see README.md): runs the SQL that
// WebService.Execute posts (DBSql) on the database its fields name, and answers the rows as a
// JSON array of objects, or null when there are none or the SQL fails.
require __DIR__ . '/db.php';

$db = db();
$result = $db ? @pg_query($db, $_POST['DBSql'] ?? '') : false;
$rows = $result ? pg_fetch_all($result) : false;
echo $rows ? json_encode($rows) : 'null';
