/*
 * Runs SQL against a PostgreSQL database at cNIP:cPorta/cDB, which callers set on the public
 * fields before use. jdbcExecQuery and jdbcExecSQL open a connection in the shared conn field when
 * it is null, run one statement, then close it and null conn. jdbcExecSqlAndNotCloseConn leaves
 * its connection in conn, so the next call of any exec method reuses it instead of connecting
 * again. The cursor and field helpers wrap ResultSet calls, print any SQLException and return a
 * default value. jdbcGetSeqCodigo builds on these to hand out the next free code from the MXCODCFI
 * counter table.
 */
package separacao.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class jdbcMaxLib {

	private static String NAMESPACE = "http://tempuri.org/";
	private static String METHOD_NAME;
	private static String SOAP_ACTION;
	private static String URL = "http://<numero_ip>:8088/csdataservice.asmx";                                /// << DIGITE O NUMERO IP

	public Connection conn;
	public  String cDB= "cs_loja";
	public  String cNIP;
	public  String cPorta= "1987";

	private Object TiraAcento(Object cTxt) {
		String cValid = " ABCDEFGHIJKLMNOPQRSTUVXWYZabcdefghijklmnopqrstuvxwyz0123456789.-/,+?><)(%$#@!";
		int i;
		Object cRet;
		cRet = "";

		// Keeps only characters found in cValid, so "a*b" gives "ab". A U+FFFD replacement
		// character becomes "c" and other characters are dropped. A null input is read as the text
		// "null".
		for (i = 0; i <= String.valueOf(cTxt).length() - 1; i++) {
			if  (cValid.contains(String.valueOf(cTxt).substring(i, i+1)))
				cRet= cRet + String.valueOf(cTxt).substring(i, i+1);
			else {
				if (String.valueOf(cTxt).substring(i,i+1).contains("\ufffd"))
					cRet= cRet + "c";    
				else if (String.valueOf(cTxt).substring(i,i+1).contains("\ufffd"))
					cRet= cRet + "C";        
            }
		}

		return cRet;
	}

	public ResultSet jdbcExecQuery(String cQuery) {
		ResultSet rs = null;
		int nI;
		boolean lErro = false;
		// The loop body runs once, so lErro is still false on entry and a connection is opened
		// only when conn is null.
		for (nI = 1; nI <= 1; nI++) {
			try {
				Class.forName("org.postgresql.Driver");
				String url = "jdbc:postgresql://"+cNIP+":"+cPorta+"/"+cDB;
				if (conn == null || lErro) {
					if (conn != null && lErro) jdbcCloseConn();    						         	 	          
					Properties props = new Properties();
					props.setProperty("protocolVersion", "2");

					props.setProperty("user","postgres");
					props.setProperty("password","<db_password>");
					props.setProperty("connectTimeout", "0");
					props.setProperty("socketTimeout", "0");
					props.setProperty("loginTimeout", "0");
					props.setProperty("tcpKeepAlive", "false");
					props.setProperty("allowEncodingChange", "true");

					this.conn = DriverManager.getConnection(url,props);
				}              
				// A scrollable statement lets callers move back with first() and test
				// isAfterLast() on the returned set.
				Statement st = this.conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
				rs = st.executeQuery(cQuery);
				if (rs != null)
					rs.first();
				jdbcCloseConn();
				this.conn = null;
			} catch( SQLException e ) {
				lErro = true;
				e.printStackTrace();	              
			} catch (ClassNotFoundException e) {
				lErro = true;
				e.printStackTrace();
			} catch (Exception e) {
				lErro = true;
				e.printStackTrace();
			}finally {
				// The finally block closes and clears conn on every path, including failures. Any
				// exception leaves rs null, or at whatever value was assigned before the failure.
				jdbcCloseConn();
				this.conn = null;
			}
		}

		return rs;
	}      

	public String jdbcExecSQL(String cQuery) {
		// Returns "<OK>" on success, or "<ERRO> " followed by the exception message, which can be
		// the text "null" when the exception carries no message.
		String cRet = "<OK>";
		int nI = 0;
		String cErro = "";
		boolean lErro = false;
		for (nI = 1; nI <= 1; nI++) {
			try {
				Class.forName("org.postgresql.Driver");
				String url = "jdbc:postgresql://"+cNIP+":"+cPorta+"/"+cDB;
				
				if (conn == null || lErro) {
					if (conn != null && lErro) jdbcCloseConn();
					Properties props = new Properties();
					props.setProperty("protocolVersion", "2");

					props.setProperty("user","postgres");
					props.setProperty("password","<db_password>");
					props.setProperty("connectTimeout", "0");
					props.setProperty("socketTimeout", "0");
					props.setProperty("loginTimeout", "0");
					props.setProperty("tcpKeepAlive", "false");
					props.setProperty("allowEncodingChange", "true");

					this.conn = DriverManager.getConnection(url,props);
				}                  
				Statement st = this.conn.createStatement();
				st.executeUpdate(cQuery);
				jdbcCloseConn();
				lErro = false;
				this.conn = null;
			} catch( SQLException e ) {
				lErro = true;
				cErro = e.getMessage();
				e.printStackTrace();	              
			} catch (ClassNotFoundException e) {
				lErro = true;
				cErro = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				lErro = true;
				cErro = e.getMessage();
				e.printStackTrace();
			} finally {
				jdbcCloseConn();
				this.conn = null;
			}
		}

		if (lErro == true)
			cRet = "<ERRO> " + cErro;
		return cRet;
	}

	public int jdbcGetSeqCodigo(String cCampo) {
		int uCodBas = 0;
		ResultSet dsCOD;
		ResultSet dsCodPed;
		do{
			// Reads the counter row for cCampo. CFISEQCOD holds the last code handed out for that
			// field.
			dsCOD = jdbcExecQuery("SELECT * FROM MXCODCFI WHERE CFICMPCOD = '" + cCampo + "' LIMIT 1");
			// Next code is the stored value or the last code tried, whichever is higher, plus one, so
			// it advances even when the update fails. A missing or non-numeric CFISEQCOD makes
			// Integer.valueOf throw.
			uCodBas = Math.max(Integer.valueOf(jdbcGetString(dsCOD, "CFISEQCOD")), uCodBas) + 1;
			// The counter is written only when the new code is above the stored value.
			if(uCodBas > Integer.valueOf(jdbcGetString(dsCOD, "CFISEQCOD")))
				codGrvSequence(dsCOD, uCodBas, cCampo);
			// The table is named from the field, e.g. cCampo "CFICODPET" gives "MX" + "PET" +
			// "CFI" = MXPETCFI. cCampo must have at least six characters, and the loop retries
			// while the candidate code already exists there.
			dsCodPed=jdbcExecQuery("SELECT " + cCampo + " FROM MX" + cCampo.substring(6)+ "CFI WHERE " + cCampo + " = " + String.valueOf(uCodBas));
		} while(!jdbcIsEmpty(dsCodPed));
		return uCodBas;
	}

	private boolean codGrvSequence(ResultSet dsCOD, int uCodBas, String cCampo) {
		boolean lErro = true;
		// The while runs at most once because of the break. If the stored value already equals
		// uCodBas, nothing is written and the method returns false; otherwise it returns true only
		// if the reread value matches.
		while(Integer.valueOf(jdbcGetString(dsCOD, "CFISEQCOD")) != uCodBas){
			jdbcExecSQL("UPDATE MXCODCFI SET CFISEQCOD = " + String.valueOf(uCodBas) + " WHERE CFICMPCOD = '" + cCampo + "'");
			dsCOD = jdbcExecQuery("SELECT * FROM MXCODCFI WHERE CFICMPCOD = '" + cCampo + "' LIMIT 1");
			if(Integer.valueOf(jdbcGetString(dsCOD, "CFISEQCOD")) == uCodBas) lErro = false;
			break;
		}
		return !lErro;
	}

	public String jdbcExecSqlAndNotCloseConn(String cQuery) {
		String cRet = "<OK>";
		int nI = 0;
		String cErro = "";
		boolean lErro = false;
		for (nI = 1; nI <= 1; nI++) {
			try {
				Class.forName("org.postgresql.Driver");
				String url = "jdbc:postgresql://"+cNIP+":"+cPorta+"/"+cDB;
				
				if (conn == null || lErro) {
					if (conn != null && lErro) jdbcCloseConn();
					Properties props = new Properties();
					props.setProperty("protocolVersion", "2");

					props.setProperty("user","postgres");
					props.setProperty("password","<db_password>");
					props.setProperty("connectTimeout", "0");
					props.setProperty("socketTimeout", "0");
					props.setProperty("loginTimeout", "0");
					props.setProperty("tcpKeepAlive", "false");
					props.setProperty("allowEncodingChange", "true");
					// The connection stays open in conn and only the statement is closed. A later
					// jdbcExecQuery or jdbcExecSQL reuses it and then closes it.
					this.conn = DriverManager.getConnection(url,props);
				}                  
				Statement st = this.conn.createStatement();
				st.executeUpdate(cQuery);
				st.close();
			} catch( SQLException e ) {
				lErro = true;
				cErro = e.getMessage();
				e.printStackTrace();	              
			} catch (ClassNotFoundException e) {
				lErro = true;
				cErro = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				lErro = true;
				cErro = e.getMessage();
				e.printStackTrace();
			}

		}

		if (lErro == true)
			cRet = "<ERRO> " + cErro;
		return cRet;
	}

	public void jdbcCloseConn() {
		try {
			// Does nothing when conn is null or already closed. A failure on close is printed, not
			// thrown.
			if (conn != null && !conn.isClosed())
			{
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean jdbcIsEmpty(ResultSet oRs) {
		boolean lRet=false;
		// A null set counts as empty. Otherwise first() moves the cursor to row one as a side
		// effect, and an SQLException leaves the result false, meaning not empty.
		if (oRs==null) return true;
		try {
			lRet=!oRs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}   

	public boolean jdbcEof(ResultSet oRs) {
		boolean lRet=false;
		try {
			// oRs must not be null, because only SQLException is caught. Any error reports false.
			lRet=oRs.isAfterLast();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}   

	public boolean jdbcTop(ResultSet oRs) {
		boolean lRet=false;
		try {
			lRet=oRs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}   

	public boolean jdbcSkip(ResultSet oRs) {
		boolean lRet=false;
		try {
			lRet=oRs.next();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}

	public String jdbcGetString(ResultSet oRs, String cField) {
		String cRet="";
		try {
			// A SQL NULL or a read error yields "". The value is trimmed of surrounding blanks.
			if(!(oRs.getString(cField)==null))
				cRet=oRs.getString(cField);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cRet.trim();
	}   

	public double jdbcGetDouble(ResultSet oRs, String cField) {
		double nRet=0;
		try {
			// JDBC getDouble returns 0 for SQL NULL, and read errors also give 0, so callers
			// cannot tell either case from a stored zero.
			nRet=oRs.getDouble(cField);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return nRet;
	}   


}
