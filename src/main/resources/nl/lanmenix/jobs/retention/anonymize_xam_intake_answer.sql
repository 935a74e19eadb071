UPDATE xam_intake_answer
SET answer = CASE WHEN retention_type = '[LEEG]' THEN NULL ELSE retention_type END
WHERE subject_id = :subject_id AND retention_type IS NOT NULL
