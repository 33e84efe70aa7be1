-- Other quality apps' tables on the qmc route (stand-in, only the columns this module's SQL names).
-- Inspection entries, relinked by the inspection-object upgrade.
CREATE TABLE IF NOT EXISTS t_qcp_inspentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fjoinqty DECIMAL(23,10) DEFAULT 0, fsecondck CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcpp_inspentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fjoinqty DECIMAL(23,10) DEFAULT 0, fsecondck CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcas_inspentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fjoinqty DECIMAL(23,10) DEFAULT 0, fsecondck CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcnp_inspentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fjoinqty DECIMAL(23,10) DEFAULT 0, fsecondck CHAR(1) DEFAULT '0');
-- Quality bills and inspection results (transaction-type repair): bad-handling bills take the join flag from their source bills,
-- joint-inspection bills have no flag column.
CREATE TABLE IF NOT EXISTS t_qcp_inspecapply (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcp_incominginspct (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcp_baddeal (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcp_baddeal_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsrcbillentity VARCHAR(100) DEFAULT ' ', fsrcbillid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcp_joininspect (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcp_taiguinspct (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcp_inspecapbill_example (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcp_inspecpbill_example (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcp_baddealpbill_example (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcp_baddealpbill_example_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsrcbillentity VARCHAR(100) DEFAULT ' ', fsrcbillid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcp_inspresult (fid BIGINT PRIMARY KEY, fassentitynumberid VARCHAR(100), fassbillid VARCHAR(36), ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcpp_manuinspecapply (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcpp_manuinspec (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcpp_manubaddeal (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcpp_manubaddeal_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsrcbillentity VARCHAR(100) DEFAULT ' ', fsrcbillid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcpp_joininspect (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcpp_inspresult (fid BIGINT PRIMARY KEY, fassentitynumberid VARCHAR(100), fassbillid VARCHAR(36), ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcas_inspecapply (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcas_saleinspec (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcas_salebaddeal (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcas_salebaddeal_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsrcbillentity VARCHAR(100) DEFAULT ' ', fsrcbillid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcas_joininspect (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcas_inspresult (fid BIGINT PRIMARY KEY, fassentitynumberid VARCHAR(100), fassbillid VARCHAR(36), ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcnp_inspecapply (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcnp_invbalinspec (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0, fjoininspectflag CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_qcnp_invbalbaddeal (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcnp_invbalbaddeal_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsrcbillentity VARCHAR(100) DEFAULT ' ', fsrcbillid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcnp_joininspect (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbiztypeid BIGINT DEFAULT 0, ftransactypeid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_qcnp_inspresult (fid BIGINT PRIMARY KEY, fassentitynumberid VARCHAR(100), fassbillid VARCHAR(36), ftransactypeid BIGINT DEFAULT 0);
