<?php
// Stand-in for the PrintPoint report (see README.md): the unused points of the member whose code is DBDocno.
require __DIR__ . '/../report.php';

report('PrintPoint', "select c.prefix||' '||c.arname||' '||c.lname as arname, m.receiveno,
    toscreendate(m.whenupdate) as issuedate, -m.credit as point
    from tblmemberuseage m join tblcustomer c on c.customercode = m.memberno
    where m.memberno = $1 and m.credit < 0 and m.usedpointyesno = 'N' and m.cancel = 'N' order by m.receiveno");
