<?php
// Part of the stand-in report scripts in Formspdf/ (see README.md): runs the report's SQL for
// the document DBDocno, draws its rows as lines of text into <report><DBReportNo>.png beside
// the script, and answers the same lines; nothing when the document has no rows.
require __DIR__ . '/db.php';

function report($name, $sql)
{
    $db = db();
    $result = $db ? @pg_query_params($db, $sql, [$_POST['DBDocno'] ?? '']) : false;
    $lines = [];
    foreach (($result ? pg_fetch_all($result) : []) as $row) {
        foreach ($row as $field => $value) {
            $lines[] = "$field: $value";
        }
        $lines[] = '';
    }
    if (!$lines) {
        return;
    }
    $image = imagecreate(384, 16 * count($lines) + 16);
    imagecolorallocate($image, 255, 255, 255);
    $black = imagecolorallocate($image, 0, 0, 0);
    foreach ($lines as $i => $line) {
        imagestring($image, 4, 8, 8 + 16 * $i, $line, $black);
    }
    imagepng($image, __DIR__ . "/Formspdf/$name" . ($_POST['DBReportNo'] ?? '') . '.png');
    echo implode("\n", $lines);
}
