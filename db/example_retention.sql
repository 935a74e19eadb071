-- Example data for the retention jobs: five groups of organisations.
--   10 Alpha: its koppelingen and begunstigden have status 1003, 1006 or 0 (empty)
--   20 Beta: linked to 21, which has another status (2000)
--   30 Gamma: linked to 31, which is linked to 32 (a second-degree link)
--   711 Delta: its loan runs until 2093 and names 712 as begunstigde
--   731 Epsilon: linked to 732, which has another status (2000)
-- Organisation 10 has a subject of each kind with intakes, answers, CDD, notes, mails,
-- documents and files. Its large-text files live under DD_TEXT_FILE_PATH:
--   1/1_toelichting.txt, 2/2_plan.txt, 1/2/12_nota_toelichting and 1/1_jaarverslag.txt (kept).
INSERT INTO vp_organisation (org_id, org_name, o_status) VALUES
  (10, 'Alpha BV', NULL), (11, 'Alpha Holding', 1006), (12, 'Alpha Begunstigde', 0),
  (20, 'Beta BV', 1003), (21, 'Beta Partner', 2000),
  (30, 'Gamma BV', 1003), (31, 'Gamma Holding', 1006), (32, 'Gamma Zuster', 1003),
  (711, 'Delta BV', 1003), (712, 'Delta Begunstigde', NULL), (731, 'Epsilon BV', 1003), (732, 'Epsilon Partner', 2000);
INSERT INTO vp_org_koppeling (org_id, target_org_id) VALUES (10, 11), (21, 20), (31, 30), (32, 31), (732, 731);
INSERT INTO vp_project (proj_id, org_id, proj_name) VALUES
  (110, 10, 'Alpha project'), (310, 30, 'Gamma project'), (320, 32, 'Zuster project'), (7110, 711, 'Delta project');
INSERT INTO vp_fin_ronde (fr_id, proj_id, fr_leningnr, leningsoort, einddatum, begunstigde_org_id) VALUES
  (111, 110, 'L-111', 'PN', '2015-06-30', 12), (311, 310, 'L-311', 'PN', '2016-03-31', NULL),
  (321, 320, 'L-321', 'PN', '2018-01-01', NULL), (7111, 7110, 'L-7111', 'PN', '2093-06-30', 712);

INSERT INTO xam_subject (subject_id, ext_id, type) VALUES
  (1, 10, 'vp_organisation'), (2, 110, 'vp_project'), (3, 111, 'vp_fin_ronde'),
  (4, 500, 'vp_contactpersoon'), (5, 501, 'vp_contactpersoon'),
  (11, 11, 'vp_organisation'), (12, 12, 'vp_organisation'), (20, 20, 'vp_organisation'),
  (21, 21, 'vp_organisation'), (30, 30, 'vp_organisation'), (31, 31, 'vp_organisation'),
  (32, 32, 'vp_organisation'), (711, 711, 'vp_organisation'), (712, 712, 'vp_organisation'),
  (731, 731, 'vp_organisation'), (732, 732, 'vp_organisation');
INSERT INTO vp_org_contactpersoon (org_id, pers_id) VALUES (10, 500), (10, 501), (20, 501);
INSERT INTO mv_vp_organisation VALUES (1, 'Alpha BV, Dorpsstraat 1');
INSERT INTO mv_vp_project VALUES (2, 'Alpha project');
INSERT INTO mv_vp_fin_ronde VALUES (3, 'L-111');
INSERT INTO mv_vp_contactpersoon VALUES (4, 'Jan de Vries'), (5, 'Piet Post');

-- intake 1: a note (context NOTE), intake 2: the CDD, intakes 3 and 4: other answers
INSERT INTO xam_intake (intake_id, subject_id, context_id) VALUES (1, 1, 1), (2, 1, 2), (3, 1, NULL), (4, 2, NULL);
INSERT INTO xam_intake_answer (intake_id, subject_id, context_id, answer, file_name, retention_type) VALUES
  (1, 1, 1, 'Gespreksverslag', NULL, NULL),
  (2, 1, 2, 'UBO: J. de Vries', NULL, NULL),
  (3, 1, NULL, 'Omzet 2015: 1.2 mln', NULL, '[ANONIEM]'),
  (3, 1, NULL, 'Lange toelichting', '1/1_toelichting.txt', '[LEEG]'),
  (3, 1, NULL, 'KvK 12345678', NULL, NULL),
  (3, 1, NULL, 'Jaarverslag', '1/1_jaarverslag.txt', NULL),
  (4, 2, NULL, 'Ondernemingsplan', '2/2_plan.txt', NULL);
INSERT INTO xam_intake_answer_actual (intake_id, subject_id, context_id, answer, retention_type) VALUES
  (3, 1, NULL, 'Omzet 2015: 1.2 mln', '[ANONIEM]'), (3, 1, NULL, 'Lange toelichting', '[LEEG]');
INSERT INTO vp_cdd (subject_id, xam_intake_id) VALUES (1, 2);
INSERT INTO vp_cdd_orgs (subject_id, org_id, cp_id) VALUES (1, 10, 500);
INSERT INTO vp_alert (subject_id) VALUES (2);
INSERT INTO vp_activity (xam_intake_id) VALUES (4);
INSERT INTO vp_project_voorwaarden VALUES (110, 'Voorwaarde toelichting');
INSERT INTO vp_fin_ronde_voorwaarden VALUES (111, 'Ronde toelichting');
INSERT INTO grf_fin_fact (fr_id, code, waarde, bookdate, subject_id, fact_description) VALUES
  (111, 'RENTE_LENING', 10.00, '2015-01-31', 3, 'Rente Alpha BV');
INSERT INTO grf_fin_fact_history (subject_id, fact_description) VALUES (3, 'Rente Alpha BV');
INSERT INTO grf_nota (nota_id, fr_id) VALUES (12, 111);
INSERT INTO vp_org_mail (message_id, org_id) VALUES (900, 10);
INSERT INTO vp_org_mail_attachment (message_id, file_name) VALUES (900, 'bijlage.pdf');
INSERT INTO vp_document (doc_id, org_id, doc_name) VALUES (800, 10, 'jaarrekening.pdf'), (801, 20, 'offerte.pdf');
INSERT INTO vp_doc_version (doc_id, version_path) VALUES (800, '/10/jaarrekening.pdf');
INSERT INTO vp_doc_aproved (doc_id) VALUES (800);
INSERT INTO vp_document_workflow_work (doc_id) VALUES (800);
INSERT INTO grf_message (doc_id) VALUES (800);
INSERT INTO grf_document_trx (doc_id) VALUES (800);
INSERT INTO grf_rentenota_queue (doc_id) VALUES (800);
