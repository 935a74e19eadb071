-- Tables of the loan administration that the jobs and the dataset definitions
-- (src/main/resources/datasets.xml) use, with only the columns they use.

CREATE TABLE vp_medewerker (
    medewerker_id   integer PRIMARY KEY,
    ug_name         varchar(100),
    email           varchar(200)
);

-- retention_status: 0 reset (not eligible), 4 processed; retention_date and its source org are
-- written by DetermineRetention.
CREATE TABLE vp_organisation (
    org_id          integer PRIMARY KEY,
    org_name        varchar(200),
    o_status        integer,
    deleted         integer DEFAULT 0,
    retention_status integer,
    retention_date  date,
    retention_source_org_id integer,
    do_merge        boolean DEFAULT false,
    o_email_adm     varchar(200)
);

-- A link (koppeling) from an organisation to its target organisation.
CREATE TABLE vp_org_koppeling (
    org_id          integer REFERENCES vp_organisation,
    target_org_id   integer REFERENCES vp_organisation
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
    medewerker_id   integer,
    begunstigde_org_id integer REFERENCES vp_organisation,
    subsidienummer  varchar(50)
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

-- Retention: subjects, their intakes and answers, and everything RetentionProcessor removes.
CREATE VIEW org_proj_fr AS
    SELECT o.org_id, p.proj_id, f.fr_id
    FROM vp_organisation o
    LEFT JOIN vp_project p ON p.org_id = o.org_id
    LEFT JOIN vp_fin_ronde f ON f.proj_id = p.proj_id;

-- type is vp_organisation, vp_project, vp_fin_ronde or vp_contactpersoon; ext_id is that row's id.
CREATE TABLE xam_subject (
    subject_id      serial PRIMARY KEY,
    ext_id          integer,
    type            varchar(50)
);

-- How each subject type is treated: 'delete' or 'anonymize'.
CREATE TABLE xam_retention_rule (
    subject_type    varchar(50) PRIMARY KEY,
    retention_type  varchar(20)
);
INSERT INTO xam_retention_rule VALUES
    ('vp_organisation', 'anonymize'), ('vp_project', 'delete'),
    ('vp_fin_ronde', 'anonymize'), ('vp_contactpersoon', 'delete');

CREATE TABLE xam_context (
    context_id      serial PRIMARY KEY,
    context_code    varchar(50)
);
INSERT INTO xam_context (context_code) VALUES ('NOTE'), ('CDD');

CREATE TABLE xam_intake (
    intake_id       serial PRIMARY KEY,
    subject_id      integer,
    context_id      integer
);

-- An answer's retention_type is what retention puts in its place: '[LEEG]' empties it, NULL
-- keeps it. file_name is a large text stored under DD_TEXT_FILE_PATH.
CREATE TABLE xam_intake_answer (
    answer_id       serial PRIMARY KEY,
    intake_id       integer,
    subject_id      integer,
    context_id      integer,
    answer          text,
    file_name       varchar(200),
    retention_type  varchar(50)
);

CREATE TABLE xam_intake_answer_actual (
    answer_id       serial PRIMARY KEY,
    intake_id       integer,
    subject_id      integer,
    context_id      integer,
    answer          text,
    file_name       varchar(200),
    retention_type  varchar(50)
);

-- The subjects' mv tables, which ListItems' statements delete from or anonymize.
CREATE TABLE mv_vp_organisation (subject_id integer, omschrijving text);
CREATE TABLE mv_vp_project (subject_id integer, omschrijving text);
CREATE TABLE mv_vp_fin_ronde (subject_id integer, omschrijving text);
CREATE TABLE mv_vp_contactpersoon (subject_id integer, omschrijving text);

CREATE TABLE vp_org_contactpersoon (
    org_id          integer,
    pers_id         integer
);

CREATE TABLE vp_project_voorwaarden (
    proj_id         integer,
    toelichting     text
);

CREATE TABLE vp_fin_ronde_voorwaarden (
    fin_ronde_id    integer,
    toelichting     text
);

CREATE TABLE vp_cdd (
    cdd_id          serial PRIMARY KEY,
    subject_id      integer,
    xam_intake_id   integer
);

CREATE TABLE vp_cdd_orgs (
    subject_id      integer,
    org_id          integer,
    cp_id           integer
);

CREATE TABLE vp_org_mail (
    message_id      integer PRIMARY KEY,
    org_id          integer
);

CREATE TABLE vp_org_mail_attachment (
    message_id      integer,
    file_name       varchar(200)
);

CREATE TABLE grf_fin_fact_history (
    subject_id      integer,
    fact_description text
);

CREATE TABLE vp_alert (
    alert_id        serial PRIMARY KEY,
    subject_id      integer
);

CREATE TABLE vp_activity (
    activity_id     serial PRIMARY KEY,
    xam_intake_id   integer
);

-- docstore_loc is the URL-encoded docstore path of the document, new_version_path the plain one.
CREATE TABLE vp_document (
    doc_id          serial PRIMARY KEY,
    org_id          integer,
    doc_name        varchar(200),
    title           varchar(200),
    doc_ext         varchar(10),
    docstore_loc    varchar(500),
    new_version_path varchar(500),
    medewerker_id   integer
);

CREATE TABLE vp_doc_version (
    doc_id          integer,
    version_path    varchar(500)
);

CREATE TABLE vp_doc_aproved (
    doc_id          integer
);

CREATE TABLE vp_document_workflow_work (
    wfw_id          serial PRIMARY KEY,
    doc_id          integer,
    medewerker_id   integer,
    org_id          integer,
    proj_id         integer,
    fr_id           integer,
    bank_upload_id  integer
);

-- Berichten to the organisation: message_type 'RCO' or 'PORTAAL'.
CREATE TABLE grf_message (
    message_id      serial PRIMARY KEY,
    doc_id          integer,
    org_id          integer,
    message_type    varchar(20)
);

CREATE TABLE grf_document_trx (
    doc_id          integer
);

CREATE TABLE grf_rentenota_queue (
    doc_id          integer
);

-- Tasks for the web application's task runner (account statements, facturen).
CREATE TABLE vp_task (
    task_id         serial PRIMARY KEY,
    task_type       varchar(50),
    fr_id           integer,
    user_id         integer,
    rundate         date,
    parent_task_id  integer,
    doc_id          integer,
    trxs            varchar(1000)
);

-- An account statement (saldo opgave) of a run; doc_id is the document its task renders.
CREATE TABLE grf_account_statement (
    fr_id           integer,
    rundate         date,
    task_id         integer,
    doc_id          integer
);

-- Bank CSV files uploaded to the docstore: status 0 new, 1 loading, 2 loaded, 3 done, 10 failed.
CREATE TABLE grf_bank_upload (
    bank_upload_id  serial PRIMARY KEY,
    status          integer DEFAULT 0,
    docstore_loc    varchar(500),
    doc_id          integer,
    created         timestamp DEFAULT now()
);

-- The columns of the bank's CSV export, loaded as they are.
CREATE TABLE tmp_rabo_trx (
    iban_bban       text,
    munt            text,
    bic             text,
    volgnr          text,
    datum           text,
    rentedatum      text,
    bedrag          text,
    saldo_na_trn    text,
    tegenrekening_iban_bban text,
    naam_tegenpartij text,
    naam_uiteindelijke_partij text,
    naam_initierende_partij text,
    bic_tegenpartij text,
    code            text,
    batch_id        text,
    transactiereferentie text,
    machtigingskenmerk text,
    incassant_id    text,
    betalingskenmerk text,
    omschrijving_1  text,
    omschrijving_2  text,
    omschrijving_3  text,
    reden_retour    text,
    oorspr_bedrag   text,
    oorspr_munt     text,
    koers           text
);

CREATE TABLE grf_bank_trx (
    bank_trx_id     serial PRIMARY KEY,
    bank_upload_id  integer,
    rekening        varchar(50),
    volgnr          varchar(50),
    datum           date,
    bedrag          numeric(14,2),
    tegenrekening   varchar(50),
    naam_tegenpartij varchar(200),
    omschrijving    text,
    subsidienummer  varchar(50),
    fr_id           integer
);
