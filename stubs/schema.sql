-- Stand-in schema of the store system's PostgreSQL database (cs_loja), for tests and runs: only the tables and columns the app's SQL uses, no rows.
-- Codes the Java parses with Integer.valueOf or compares with unquoted numbers are integer; quantities are integer so whole
-- quantities come back whole; dates are date (read as yyyy-mm-dd); hours are text (written as substr(current_time::text,1,8)).

CREATE TABLE mxcfgcfi (cficmpcfg text, cfivalcfg text);  -- key/value rows: CFIUCACFG, CFIECSCFG, CFIMDSCFG, CFISQMCFG, CFINLJCFG
CREATE TABLE mxusucfi (cficususu integer, cficodusu integer, cfinususu text, cfisnhusu text, cfinivusu text);
CREATE TABLE mxrepcfi (cficodrep integer, cfinomrep text, cfiuasrep text);
CREATE TABLE mxlojcfi (cficodloj integer, cfinomloj text);
CREATE TABLE mxbsecfi (sr_recno serial, cficodbse integer, cfinljbse integer, cfidatbse date, cfihorbse text,
  cfisupbse integer, cfisepbse integer, cficonbse integer DEFAULT 0, cfiordbse integer, cfistabse text, cfistcbse text,
  cfiqtpbse integer, cfiqtdbse integer DEFAULT 0, cfiqtcbse integer DEFAULT 0, cfivolbse integer,
  cfidinbse date, cfihinbse text, cfidfibse date, cfihfibse text, cfidicbse date, cfihicbse text, cfidfcbse date, cfihfcbse text);
CREATE TABLE mxpetcfi (cficodpet integer, cfibsepet integer, cfipedpet integer, cficlipet integer, cfifanpet text,
  cfirprpet text, cfiprspet text, cfistapet text, cfist2pet text, cfireppet integer, cfidvgpet text,
  cfiob1pet text, cfiob2pet text, cfiob3pet text, cfiob4pet text, cfiob5pet text, cfiqtspet integer, cfiqtdpet integer);
CREATE TABLE mxipecfi (sr_recno serial, cfipetipe integer, cfiproipe text, cfidesipe text, cfiembipe text, cficoripe text,
  cfitesipe text, cfiqtpipe integer, cfiqtdipe integer DEFAULT 0, cfiqtcipe integer DEFAULT 0,
  cfidtcipe date, cfihrcipe text, cfidseipe date, cfihseipe text, cfistaipe text);
CREATE TABLE mxliscfi (cficodlis text, cfideslis text, cfiemblis text, cfibarlis text, cfibaflis text, cfibpclis text,
  cfipctlis integer, cfiqpclis integer, cfiestlis numeric, cfimaqlis text);
CREATE TABLE mxestcfi (cfiproest text, cfitesest text, cfilocest text);
CREATE TABLE mxembcfi (cficodemb text, cfindqemb integer);
CREATE TABLE mxcovcfi (cfidoccov integer, cficodcov text, cfiprocov text);
CREATE TABLE mxclicfi (cficodcli integer, cfiregcli integer);
CREATE TABLE mxregcfi (cficodreg integer, cfidesreg text);
CREATE TABLE mxvarcfi (cfirefvar text, cfinomvar text, cfivalvar text, cfitipvar text, cfitamvar integer);
CREATE TABLE mxmpecfi (sr_recno serial, cficodmpe integer, cficplmpe text, cfipetmpe integer, cfinljmpe integer,
  cfistampe text, cfidatmpe date, cfihormpe text);
CREATE TABLE mximacfi (cficodima text, cfiseqima integer, cfidirima text, cfibinima bytea);
CREATE TABLE mxcodcfi (cficmpcod text, cfiseqcod integer);  -- only jdbcMaxLib.jdbcGetSeqCodigo, which nothing calls
