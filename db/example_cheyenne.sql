-- Example data for the Finfact jobs that use the web application (run date 2026-12-31).
-- The documents and bank files are in db/example_docstore; copy that folder to the docstore
-- folder (cheyenne.docstore.dir) of the CheyenneServer stand-in.
--   org 410 mails its statements, org 420 has them merged, org 430 has a rekening-courant and
--   gets an RCO message.
INSERT INTO vp_medewerker VALUES (9, 'devries', 'devries@localhost');
INSERT INTO vp_organisation (org_id, org_name, do_merge, o_email_adm) VALUES
  (410, 'Mail BV', false, 'admin@mailbv.example'), (420, 'Post BV', true, NULL), (430, 'RC BV', true, NULL);
INSERT INTO vp_project (proj_id, org_id, proj_name) VALUES (411, 410, 'Mail'), (421, 420, 'Post'), (431, 430, 'RC');
INSERT INTO vp_fin_ronde (fr_id, proj_id, fr_leningnr, leningsoort, rc_type, medewerker_id, subsidienummer) VALUES
  (401, 411, 'L-401', 'PN', NULL, 9, 'SUB2024001'), (402, 421, 'L-402', 'PN', NULL, 9, NULL),
  (403, 421, 'L-403', 'PN', NULL, 9, NULL), (404, 431, 'RC-404', 'RC', 'C', 9, NULL);

-- rendered account statements of the run
INSERT INTO vp_document (doc_id, org_id, doc_name, doc_ext, docstore_loc, new_version_path) VALUES
  (901, 410, 'Saldo opgave L-401.docx', 'docx', '/statements/401.docx', '/statements/401.docx'),
  (902, 420, 'Saldo opgave L-402.pdf', 'pdf', '/statements/402%20saldo.pdf', '/statements/402 saldo.pdf'),
  (903, 420, 'Saldo opgave L-403.docx', 'docx', '/statements/403.docx', '/statements/403.docx'),
  (904, 430, 'Saldo opgave RC-404.pdf', 'pdf', '/statements/404.pdf', '/statements/404.pdf');
INSERT INTO grf_account_statement (fr_id, rundate, doc_id) VALUES
  (401, '2026-12-31', 901), (402, '2026-12-31', 902), (403, '2026-12-31', 903), (404, '2026-12-31', 904);

-- a nota to invoice, with its fin facts
INSERT INTO grf_nota (nota_id, fr_id, notadatum, medewerker_id) VALUES (501, 401, '2026-12-31', 9);
INSERT INTO grf_fin_fact (fr_id, nota_id, code, waarde, bookdate, medewerker_id) VALUES
  (401, 501, 'RENTE_LENING', 312.50, '2026-12-31', 9), (401, 501, 'BRENTE_LENING', 12.00, '2026-12-31', 9);

-- bank uploads: the second one's file is missing
INSERT INTO grf_bank_upload (bank_upload_id, status, docstore_loc, doc_id) VALUES
  (1, 0, '/bank/upload1.csv', 951), (2, 0, '/bank/upload2.csv', 952);
