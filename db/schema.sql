-- Tables of the loan administration that the jobs and the dataset definitions
-- (001_nl/src/main/resources/datasets.xml) use, with only the columns they use.

CREATE TABLE vp_medewerker (
    medewerker_id   integer PRIMARY KEY,
    ug_name         varchar(100),
    email           varchar(200)
);

CREATE TABLE vp_organisation (
    org_id          integer PRIMARY KEY,
    org_name        varchar(200),
    o_status        integer
);

CREATE TABLE vp_project (
    proj_id         integer PRIMARY KEY,
    org_id          integer REFERENCES vp_organisation,
    proj_name       varchar(200)
);

-- A fin ronde is a loan part: leningsoort 'PN' for a lening, 'RC' for a rekening-courant, whose
-- rc_type is 'C' (credit) or 'D' (debet).
CREATE TABLE vp_fin_ronde (
    fr_id           integer PRIMARY KEY,
    proj_id         integer REFERENCES vp_project,
    fr_leningnr     varchar(50),
    leningsoort     varchar(10),
    rc_type         varchar(1),
    mngtfee         numeric(14,2),
    mngtfee_juli    numeric(14,2),
    einddatum       date,
    medewerker_id   integer
);

-- Interest accrued per loan part up to a book date.
CREATE TABLE grf_opgebouwde_rente (
    fr_id           integer REFERENCES vp_fin_ronde,
    bookdate        date NOT NULL,
    rente           numeric(14,2),
    brente          numeric(14,2),
    boeterente      numeric(14,2),
    rente_credit    numeric(14,2),
    rente_debet     numeric(14,2)
);

-- Repayment schedule of a loan part, as imported from Excel.
CREATE TABLE grf_aflossing (
    fr_id           integer REFERENCES vp_fin_ronde,
    periode         numeric(6),
    datum           date NOT NULL,
    aflossingsbedrag numeric(14,2)
);

CREATE TABLE grf_nota (
    nota_id         serial PRIMARY KEY,
    fr_id           integer REFERENCES vp_fin_ronde,
    notadatum       date,
    medewerker_id   integer,
    wfw_id          integer,
    doc_id          integer
);

CREATE TABLE grf_fin_fact (
    fact_id         serial PRIMARY KEY,
    fr_id           integer,
    nota_id         integer,
    code            varchar(50),
    waarde          numeric(14,2),
    bookdate        date,
    medewerker_id   integer,
    subject_id      integer,
    fact_description text
);

-- What the last booking job booked; each job empties it first.
CREATE TABLE grf_rente_log (
    log_id          serial PRIMARY KEY,
    fact_id         integer,
    fr_id           integer,
    code            varchar(50),
    waarde          numeric(14,2),
    bookdate        date
);

-- Queued mails.
CREATE TABLE vp_mail (
    mail_id         serial PRIMARY KEY,
    medewerker_id   integer,
    email_to        varchar(200),
    email_from      varchar(200),
    name_from       varchar(200),
    email_bcc       varchar(200),
    subject         varchar(200),
    doc_name        varchar(200),
    mail_url        varchar(500),
    doc_url         varchar(1000),
    org_id          integer,
    doc_id          integer,
    created         timestamp DEFAULT now()
);
