<?php
// Stand-in for the Printusepoint report (see README.md): the slip of the redeemed points of receipt DBDocno.
require __DIR__ . '/../report.php';

report('Printusepoint', "select m.receiveno, toscreendate(m.useddate) as useddate,
    c.prefix||' '||c.arname||' '||c.lname as arname, -m.credit as point, m.usedvalue as pointvalues
    from tblmemberuseage m join tblcustomer c on c.customercode = m.memberno
    where m.receiveno = $1 and m.usedpointyesno = 'Y'");
