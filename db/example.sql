-- Example data for the README's runs of the booking jobs (run date 2026-01-31).
INSERT INTO vp_medewerker VALUES (7, 'jansen', 'jansen@localhost');
INSERT INTO vp_organisation VALUES (100, 'Bakkerij De Korf', 1003);
INSERT INTO vp_project VALUES (200, 100, 'Nieuwe oven');
INSERT INTO vp_fin_ronde (fr_id, proj_id, fr_leningnr, leningsoort, rc_type, mngtfee, mngtfee_juli, einddatum, medewerker_id) VALUES
  (301, 200, 'L-301', 'PN', NULL, NULL, NULL, current_date + 30, 7),
  (302, 200, 'RC-302', 'RC', 'C', 120.00, 60.00, NULL, NULL),
  (303, 200, 'RC-303', 'RC', 'D', 80.00, 0, NULL, NULL);
INSERT INTO grf_opgebouwde_rente (fr_id, bookdate, rente, brente, boeterente, rente_credit, rente_debet) VALUES
  (301, '2026-01-31', 41.25, 3.10, 12.50, NULL, NULL),
  (302, '2026-01-31', 15.00, 0, NULL, 180.00, NULL),
  (303, '2026-01-31', -22.40, 4.00, NULL, NULL, 250.00);
INSERT INTO grf_aflossing (fr_id, periode, datum, aflossingsbedrag) VALUES
  (301, 1, '2026-01-31', 500.00),
  (301, 2, '2026-02-28', 500.00),
  (301, 3, '2026-03-31', 0);
