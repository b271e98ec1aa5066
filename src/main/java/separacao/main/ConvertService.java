/*
 * Runs SQL against a PostgreSQL server over JDBC on port 1987, with the host in cNIP and the
 * database in cDB. Each execute method loads the driver, reuses the shared conn when it exists and
 * no attempt has failed, or opens a fresh one, and tries up to five times. jdbcExecQuery and
 * jdbcExecSQL close the connection after success, while jdbcExecSqlAndNotCloseConn keeps it for
 * further statements until jdbcCloseConn. The remaining helpers wrap ResultSet navigation and
 * reading, turning an SQLException into a logged default value.
 */
package separacao.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ConvertService {
	
	private static String METHOD_NAME;
	private static String NAMESPACE = "http://tempuri.org/"; 
	private static String URL = "http://<numero_ip>:8088/csdataservice.asmx";
	private static String SOAP_ACTION;
	
	/**
	 * Must be set before any execute call; it is concatenated into the URL, so null would become
	 * the host name null.
	 */
	public String cNIP;
	/**
	 * Database name placed in the URL; defaults to cs_loja.
	 */
	public String cDB = "cs_loja";

    /**
     * Shared between calls; null means the next execute opens a new connection.
     */
    public Connection conn;

	/**
	 * Keeps characters found in cValid, maps ç to c and Ç to C, and drops everything else, so Ação
	 * 1 becomes Aco 1; the result is built as a String though typed Object.
	 */
	private Object TiraAcento(Object cTxt) {
		String cValid = " ABCDEFGHIJKLMNOPQRSTUVXWYZabcdefghijklmnopqrstuvxwyz0123456789.-/,+?><)(%$#@!";
		Object cRet = "";
		for (int i = 0; i <= String.valueOf(cTxt).length() - 1; i++) {
			if (cValid.contains(String.valueOf(cTxt).substring(i, i+1))) {
				cRet = cRet + String.valueOf(cTxt).substring(i, i+1);
			} else if (String.valueOf(cTxt).substring(i, i+1).contains("ç")) {
				cRet = cRet + "c";
			} else if (String.valueOf(cTxt).substring(i, i+1).contains("Ç")) {
				cRet = cRet + "C";
			}
		}
		return cRet;
	}

    public ResultSet jdbcExecQuery(String cQuery) {

        ResultSet rs = null;

        boolean lErro = false;

        // Up to 5 attempts, reconnecting after an error
        for (int nI=1; nI <=5; nI++) {

            try {
                // Provide the JDBC driver's class name
                Class.forName("org.postgresql.Driver");

                String url = "jdbc:postgresql://" + cNIP + ":1987/" + cDB;

                Statement st;

                try {
                    // A failed attempt sets lErro, so the next pass closes the old connection and
                    // opens a new one rather than reusing it.
                    if (conn == null || lErro) {

                        if (conn != null && lErro) {
                            jdbcCloseConn();
                        }

                        Properties props = new Properties();
                        props.setProperty("user", "postgres");
                        props.setProperty("password", "<DB_PASSWORD>");
                        // The connect and login timeouts are in seconds, so an unreachable host fails
                        // each attempt quickly; socketTimeout 0 lets a slow reply finish.
                        props.setProperty("connectTimeout","1");
                        props.setProperty("socketTimeout","0");
                        props.setProperty("loginTimeout","1");
                        props.setProperty("tcpKeepAlive","true");

                        conn = DriverManager.getConnection(url, props);
                    }

                    // A scrollable result set is requested so the helpers below can move back to
                    // the first row.
                    st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

                    rs = st.executeQuery(cQuery);

                    // Positions on the first row so the caller can read at once.
                    if (rs != null) rs.first();

                    jdbcCloseConn();
                    conn = null;
                    lErro = false;
                } catch (SQLException e) {
                    lErro = true;
                    e.printStackTrace();
                }

                // A successful pass ends the loop; after five failures lErro is still set.
                if (!lErro) break;

            } catch (ClassNotFoundException e) {
                lErro = true;
                e.printStackTrace();
            }
        }

        // rs stays null when executeQuery never returned.
        return rs;
    }


    public String jdbcExecSQL(String cQuery) {

        // Returns the marker <OK>, or <ERRO> after five failed attempts; no SQLException reaches
        // the caller.
        String cRet = "<OK>";

        boolean lErro = false;

        for (int nI=1; nI <=5; nI++) {

            try {
                // Provide the JDBC driver's class name
                Class.forName("org.postgresql.Driver");

                String url = "jdbc:postgresql://" + cNIP + ":1987/" + cDB;

                Statement st;

                try {
                    if (conn == null || lErro) {

                        if (conn != null && lErro) {
                            jdbcCloseConn();
                        }

                        Properties props = new Properties();
                        props.setProperty("user", "postgres");
                        props.setProperty("password", "<DB_PASSWORD>");
                        props.setProperty("connectTimeout","1");
                        props.setProperty("socketTimeout","0");
                        props.setProperty("loginTimeout","1");
                        props.setProperty("tcpKeepAlive","true");

                        conn = DriverManager.getConnection(url, props);
                    }

                    st = conn.createStatement();

                    st.executeUpdate(cQuery);

                    // conn is nulled after closing because jdbcCloseConn leaves the field set.
                    jdbcCloseConn();
                    conn = null;
                    lErro = false;
                } catch (SQLException e) {
                    lErro = true;
                    e.printStackTrace();
                }

                if (!lErro) break;

            } catch (ClassNotFoundException e) {
                lErro = true;
                e.printStackTrace();
            }
        }

        if (lErro) {
            cRet = "<ERRO>";
        }

        return cRet;
    }

	
	public String jdbcExecSqlAndNotCloseConn(String cQuery) {
		
		String cRet = "<OK>";
		
		boolean lErro = false;
		
		for (int nI=1; nI <=5; nI++) {
			
			try {
				// Provide the JDBC driver's class name 
				Class.forName("org.postgresql.Driver"); 
				
				String url = "jdbc:postgresql://" + cNIP + ":1987/" + cDB;
				
				Statement st;
				
				try {
					if (conn == null || lErro) {
						
						if (conn != null && lErro) {
							jdbcCloseConn();
						}
						
						Properties props = new Properties();
					    props.setProperty("user", "postgres");
					    props.setProperty("password","<DB_PASSWORD>");
					    props.setProperty("connectTimeout","1");
					    props.setProperty("socketTimeout","0");
					    props.setProperty("loginTimeout","1");
					    props.setProperty("tcpKeepAlive","true");
					    
					    conn = DriverManager.getConnection(url, props);
					}
					
					st = conn.createStatement();
					
					st.executeUpdate(cQuery);
					// Only the statement is closed, leaving conn open for the next call; the
					// sequence is ended with jdbcCloseConn.
					st.close();
					lErro = false;
					
				} catch (SQLException e) {
					lErro = true;
					e.printStackTrace();
				}
				
				if (!lErro) break;
				
			} catch (ClassNotFoundException e) {
				lErro = true;
				e.printStackTrace();
			}
		}
		
		if (lErro) {
			cRet = "<ERRO>";
		}
		
		return cRet;
	}
	
	/**
	 * Does nothing when conn is null or already closed, and does not clear the field.
	 */
	public void jdbcCloseConn() {
		try {
			if (conn != null) {
				if (!conn.isClosed()) conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * first() is false when there are no rows, so true means empty; it also moves to the first
	 * row, and an SQLException yields false.
	 */
	public boolean jdbcIsEmpty(ResultSet oRs) {
		boolean lRet = false;
		try {
			lRet = !oRs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}
	
	/**
	 * True only past the last row; JDBC reports false for an empty result set, so a loop on this
	 * alone does not end there, though jdbcTop returns false first.
	 */
	public boolean jdbcEof(ResultSet oRs) {
		boolean lRet = false;
		try {
			lRet = oRs.isAfterLast();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}
	
	public boolean jdbcTop(ResultSet oRs) {
		boolean lRet = false;
		try {
			lRet = oRs.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}
	
	/**
	 * next() returns false once it moves past the last row, which is where a top, eof and skip
	 * loop stops.
	 */
	public boolean jdbcSkip(ResultSet oRs) {
		boolean lRet = false;
		try {
			lRet = oRs.next();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lRet;
	}
	
	/**
	 * A SQL NULL or an error such as an unknown column gives an empty string; the value is always
	 * trimmed.
	 */
	public String jdbcGetString(ResultSet oRs, String cField) {
		String cRet = "";
		try {
			if (oRs.getString(cField) != null) {
				cRet = oRs.getString(cField);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cRet.trim();
	}

}
