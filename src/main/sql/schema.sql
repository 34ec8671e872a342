-- The tables and functions that the app's SQL uses (PostgreSQL); stubs/start-backend.sh loads it.

create table tblusername (
    username varchar(50) primary key,
    passwords varchar(50) not null,
    usrfullname varchar(100) not null default '',
    cancel char(1) not null default 'N'
);

create table tblhoseno (
    hoseno varchar(10) primary key,
    oiltype varchar(10) not null,
    unitprice numeric(10,2) not null,
    meaning varchar(100) not null default '',
    cancel char(1) not null default 'N'
);

create table tblcustomer (
    customercode varchar(30) primary key,
    prefix varchar(30) not null default '',
    arname varchar(100) not null,
    lname varchar(100) not null default ''
);

create sequence receiveno_seq;

-- one row a sale; credit is minus its points, and usedpointyesno tells whether they were redeemed
create table tblmemberuseage (
    receiveno varchar(20) primary key default lpad(nextval('receiveno_seq')::text, 8, '0'),
    memberno varchar(30) not null references tblcustomer,
    hoseno varchar(10) not null references tblhoseno,
    amount numeric(10,2) not null,
    credit numeric(10,2) not null,
    username varchar(50) not null,
    usedpointyesno char(1) not null default 'N',
    usedvalue numeric(10,2),
    usedby varchar(50),
    useddate date,
    cancel char(1) not null default 'N',
    whenupdate date not null default current_date
);

create function toscreendate(d date) returns text language sql as $$
    select to_char(d, 'DD/MM/YYYY')
$$;

-- stores a sale of amount on a hose for a member, one point a unit; returns its receipt number
create function sp_oilpoint(p_memberno text, p_hoseno text, p_amount numeric, p_username text) returns text
language plpgsql as $$
declare
    v_receiveno text;
begin
    if not exists (select 1 from tblcustomer where customercode = p_memberno)
       or not exists (select 1 from tblhoseno where hoseno = p_hoseno and cancel = 'N') then
        return 'Error';
    end if;
    insert into tblmemberuseage (memberno, hoseno, amount, credit, username)
        values (p_memberno, p_hoseno, p_amount, -p_amount, p_username)
        returning receiveno into v_receiveno;
    return v_receiveno;
end
$$;

-- redeems the unused points of a member's receipt for pointvalues; returns the receipt number
create function sp_usedpoint(p_memberno text, p_receiveno text, p_pointvalues numeric, p_username text) returns text
language plpgsql as $$
begin
    update tblmemberuseage
        set usedpointyesno = 'Y', usedvalue = p_pointvalues, usedby = p_username, useddate = current_date
        where receiveno = p_receiveno and memberno = p_memberno and usedpointyesno = 'N' and cancel = 'N';
    if not found then
        return 'Error';
    end if;
    return p_receiveno;
end
$$;
