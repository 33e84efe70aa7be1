-- Routing operations on the scm route (stand-in for the other app's table, only the columns the quality-route upgrade names).
CREATE TABLE IF NOT EXISTS t_pdm_routeoperation (fid BIGINT, fentryid BIGINT PRIMARY KEY, fparentid VARCHAR(100),
  foperationno VARCHAR(100), fsrcopentryid BIGINT DEFAULT 0);
