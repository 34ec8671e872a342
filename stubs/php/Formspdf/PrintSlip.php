<?php
// Stand-in for the PrintSlip report (see README.md): the slip of the sale whose receipt is DBDocno.
require __DIR__ . '/../report.php';

report('PrintSlip', "select m.receiveno, toscreendate(m.whenupdate) as issuedate,
    c.prefix||' '||c.arname||' '||c.lname as arname, m.hoseno, h.oiltype, m.amount, -m.credit as point
    from tblmemberuseage m join tblcustomer c on c.customercode = m.memberno join tblhoseno h on h.hoseno = m.hoseno
    where m.receiveno = $1");
