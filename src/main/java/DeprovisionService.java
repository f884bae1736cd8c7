import com.ibm.eserver.zos.racf.IRRPassTicket;
import com.ibm.eserver.zos.racf.IRRPassTicketGenerationException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command-line tool that connects to Db2 with a RACF PassTicket and calls DEPROVISION_SCHEMA.
 * Every failure prints a message and ends the JVM with status 1. The parameter maps are static and
 * shared, so one run is meant to make one call.
 */
public class DeprovisionService {

    /*
     * Number of input arguments expected to be instantiated in the main function.
     */
    private static final int IN_ARGS_NUM = 11;

    /**
     * This static field represents the map of input parameters to be set before the deprovisioning
     * service stored procedure is called. The input parameter map passed using this field will
     * be passed to the stored procedure generically, without regard to the physical ordering of
     * the stored procedure's parameter list. Users should note that only 4 parameter names and
     * values are defined below in this map because those are the only parameters that the
     * deprovisioning service stored procedure expects.
     */
    private static final LinkedHashMap<String, String> SP_IN_PARMS = new LinkedHashMap<String, String>();

    /**
     * This static field represents the map of output parameters to be registered before the
     * deprovisioning service stored procedure is called. Similar to the input parameter map,
     * the output parameter map will be registered to the stored procedure generically, without
     * regard to the physical ordering of the stored procedure's parameter list. Users should note
     * that only 4 parameters are defined below because those are the only output parameters for the
     * deprovisioning service stored procedure.
     */
    private static final LinkedHashMap<String, Integer> SP_OUT_PARMS = new LinkedHashMap<String, Integer>();

    /**
     * This is the main function for the deprovisioning service program. There are
     * eleven arguments that must be passed to the main function and summarized below:
     *
     * <pre>
     * Argument #   Variable Name       Required/Optional Description
     * ------------------------------------------------------------------------------
     *  1           userid              Required          The user id used by the
     *                                                    client to request PassTicket
     *                                                    and connect to the Db2 system
     *  2           applid              Required          The application name defined
     *                                                    in the RACF profile on the
     *                                                    Db2 system
     *  3           sqlid               Required          The SQL authorization ID
     *  4           server              Required          The name of the Db2 system
     *  5           port                Required          The port number assigned to
     *                                                    the Db2 system
     *  6           db2loc              Required          The location name defined during
     *                                                    Db2 installation
     *  7           spSchemaName        Required          The schema name of the
     *                                                    deprovisioning service
     *                                                    stored procedure
     *  8           deSchemaName        Required          The schema name that
     *                                                    qualifies objects to be
     *                                                    deprovisioned
     *  9           deCollid            Required          The collection id of the
     *                                                    package to be freed
     * 10           deDBName            Required          The database name to drop
     * 11           deUnres             Required          The drop option for table
     *                                                    objects in the database
     * </pre>
     */
    public static void main(String args[]) {

        // All eleven arguments are required. Any other count prints usage and exits with status 1
        // before anything connects.
        if (args.length != IN_ARGS_NUM) {

            printArgsError(args.length);
            System.exit(1);
        }

        String userid = args[0];
        String applid = args[1];
        String sqlid = args[2];
        String server = args[3];
        String port = args[4];
        String dbLoc = args[5];
        String spSchemaName = args[6];
        String deSchemaName = args[7];
        String deCollid = args[8];
        String deDBName = args[9];
        String deUnres = args[10];

        // This must run before callDeprovisionService, which reads the static maps. Calling it
        // again with the same keys replaces the values but keeps the first insertion order.
        initParmsMap(deSchemaName, deCollid, deDBName, deUnres);

        String url = new StringBuilder()
                .append("jdbc:db2://")
                .append(server)
                .append(":")
                .append(port)
                .append("/")
                .append(dbLoc)
                .toString();

        // The ticket is passed as the password when connecting.
        String passticket = generatePassTicket(userid, applid);

        callDeprovisionService(url, userid, passticket, sqlid, spSchemaName);
    }

    /**
     * This function initializes the SP_IN_PARMS and SP_OUT_PARMS LinkedHashMap instances defined
     * for the deprovisioning stored procedure. Users can view the properties of a stored procedure
     * by querying the Db2 catalog table SYSPROCPARMS. For example:
     *
     *  select name, parmtype, ordinal
     *     from sysibm.sysprocparms
     *    where owner = 'DEPROV_SP'
     *      and routineid = (select specificname
     *                         from sysibm.sysroutines
     *                        where name  = 'DEPROVISION_SCHEMA'
     *                          and owner = 'DEPROV_SP'
     *                          and type  = 'P');
     */
    private static void initParmsMap(String deSchemaName,
                                     String deCollid,
                                     String deDBName,
                                     String deUnres) {

        // The schema name that qualifies objects to be deprovisioned
        SP_IN_PARMS.put("SCHEMA_PREFIX", deSchemaName);
        // The collection id of the package to be freed
        SP_IN_PARMS.put("COLLECTION_ID", deCollid);
        // The database name for tables to be dropped
        SP_IN_PARMS.put("DATABASE", deDBName);
        // The drop option for table objects in the database
        SP_IN_PARMS.put("UNRESTRICTED", deUnres);

        // The number of objects dropped
        SP_OUT_PARMS.put("OBJECT_COUNT", java.sql.Types.INTEGER);
        // The number of packages freed
        SP_OUT_PARMS.put("PACKAGE_COUNT", java.sql.Types.INTEGER);
        // A diagnostic message from the deprovisioning stored procedure
        SP_OUT_PARMS.put("MESSAGE", java.sql.Types.VARCHAR);
        // The return code of the deprovisioning stored procedure
        SP_OUT_PARMS.put("RETURN_CODE", java.sql.Types.INTEGER);
    }

    /**
     * This function generates a PassTicket used to connect to the Db2 system.
     *
     * @param userid The user id used by the client to request PassTicket and connect to the Db2.
     * @param applid The application name defined in the RACF profile on the Db2.
     *
     * @return A PassTicket used to connect to the Db2 system.
     */
    private static String generatePassTicket(String userid, String applid) {

        IRRPassTicket generator = new IRRPassTicket();

        try {
            return generator.generate(userid, applid);
        } catch (IRRPassTicketGenerationException e) {
            System.out.println(new StringBuilder()
                    .append("Error generating RACF PassTicket: USERID=")
                    .append(userid)
                    .append(", APPLID=")
                    .append(applid)
                    .toString());
            System.out.println(new StringBuilder()
                    .append("Error codes: ")
                    .append(e)
                    .toString());
            System.exit(1);
        }
        // The catch ends in System.exit, but the compiler cannot know that exit never returns, so
        // a return is still required here.
        return null;
    }

    /**
     * This function calls the deprovisioning stored procedure and prints results to the console.
     *
     * @param url The JDBC connection URL
     * @param user The user id used to connect to the Db2 system.
     * @param pass The PassTicket used to connect to the Db2 system.
     * @param spSQLID The SQL ID which executes the deprovisioning service stored procedure.
     * @param spSchemaName The procedure schema name of the deprovisioning service stored procedure.
     */
    private static void callDeprovisionService(String url,
                                             String user,
                                             String pass,
                                             String spSQLID,
                                             String spSchemaName) {

        Connection con = null;
        Statement stmt = null;
        CallableStatement cs = null;

        // Single quotes in the SQLID are doubled so the value stays one string literal. For
        // example, O'NEIL becomes 'O''NEIL'.
        String sql1 = new StringBuilder()
                .append("SET CURRENT SQLID = '")
                .append(spSQLID.replace("'", "''"))
                .append("'")
                .toString();

        String sql2 = new StringBuilder()
                .append("{CALL ")
                .append(spSchemaName)
                .append(".DEPROVISION_SCHEMA(?,?,?,?,?,?,?,?)}")
                .toString();

        // Load the Db2 JDBC driver for the server
        try {
            // Loads the JCC driver so DriverManager can find it. If the driver jar is not on the
            // classpath, the program exits here.
            Class.forName("com.ibm.db2.jcc.DB2Driver");
        } catch (ClassNotFoundException e) {
            System.out.println(e);
            System.exit(1);
        }

        // Connect to the Db2 system server specified
        try {
            con = DriverManager.getConnection(url, user, pass);
        } catch (SQLException e) {
            System.out.println(e);
            System.exit(1);
        }

        // Set the current SQLID before calling the stored procedure
        try {
            stmt = con.createStatement();
            // This runs on the same connection as the later CALL, so the CALL runs under this
            // SQLID. It must come before prepareCall.
            stmt.executeUpdate(sql1);
        } catch (SQLException e) {
            System.out.println(new StringBuilder()
                    .append(sql1)
                    .append("\n")
                    .append(e)
                    .toString());
            System.exit(1);
        }

        // Call the deprovisioning service stored procedure
        try {
            // The CALL text has eight markers: four inputs plus four outputs. The two maps must
            // together name exactly those eight. Parameters are bound by name, not by position, so
            // map order need not match the procedure's ordinal order.
            cs = con.prepareCall(sql2, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Set the input parameters and register the output parameters based on the parameter maps
            for (Map.Entry<String, String> entry : SP_IN_PARMS.entrySet()) {
                // Each key must equal a parameter name of the procedure as listed in SYSPROCPARMS.
                // A misspelled name fails here with an SQLException.
                cs.setString(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Integer> entry : SP_OUT_PARMS.entrySet()) {
                cs.registerOutParameter(entry.getKey(), entry.getValue());
            }

            // Output parameters can only be read after this call runs. printOutput reads them
            // before walking the result set.
            ResultSet rs = cs.executeQuery();

            // Print results of the query
            printOutput(cs, rs);
        } catch (SQLException e) {
            System.out.println(new StringBuilder()
                    .append(sql2)
                    .append("\n")
                    .append(e)
                    .toString());
            System.exit(1);
        }

        // Close the connection and statements
        try {
            // Only reached when every earlier step succeeded, since each failure exits first.
            if (con != null)
                con.close();
            if (stmt != null)
                stmt.close();
            if (cs != null)
                cs.close();
        } catch (SQLException e) {
            System.out.println(e);
            System.exit(1);
        }
    }

    /**
     * This function prints results of the deprovisioning stored procedure to the console.
     *
     * @param cs The CallableStatement of the deprovisioning service stored procedure.
     * @param rs The ResultSet of the deprovisioning service stored procedure.
     */
    private static void printOutput(CallableStatement cs, ResultSet rs) {

        // Print a new line in the console
        System.out.println();

        try {
            // Get the metadata of the result set being returned from the stored procedure
            ResultSetMetaData rsmd = rs.getMetaData();

            // All rows are kept in memory so each column's width is known before any line is
            // printed.
            ArrayList<Integer> minColLen = new ArrayList<Integer>();
            ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>();

            // Print the output parameters of the stored procedure
            System.out.println("Value of output parameters");
            System.out.println("--------------------------");

            // Parameters print in the order they were put into the map, because LinkedHashMap
            // keeps insertion order.
            for (Map.Entry<String, Integer> entry : SP_OUT_PARMS.entrySet()) {

                // Stays empty for any type other than INTEGER or VARCHAR.
                String parmValue = "";

                switch (entry.getValue()) {
                case java.sql.Types.INTEGER:
                    // JDBC getInt returns 0 for SQL NULL, so a NULL count prints as 0.
                    parmValue = Integer.toString(cs.getInt(entry.getKey()));
                    break;
                case java.sql.Types.VARCHAR:
                    // May be null. StringBuilder.append then prints the text "null".
                    parmValue = cs.getString(entry.getKey());
                    break;
                }

                System.out.println(new StringBuilder()
                        .append("Parameter Name: ")
                        .append(entry.getKey())
                        .toString());
                System.out.println(new StringBuilder()
                        .append("Parameter Value: ")
                        .append(parmValue)
                        .toString());
            }

            // Print a new line in the console
            System.out.println();

            // Start each column width at the length of its column name
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                // Entry i-1 holds the width of column i. Each width starts at the length of the
                // column name.
                minColLen.add(rsmd.getColumnName(i).length());
            }

            // Save the result set being returned from the stored procedure
            while (rs.next()) {

                ArrayList<String> rowData = new ArrayList<String>();

                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    rowData.add(rs.getString(i));
                    // Save the largest size among rows for each column
                    if (rs.getString(i) != null && rs.getString(i).length() > minColLen.get(i - 1)) {
                        minColLen.set(i - 1, rs.getString(i).length());
                    }
                }

                results.add(rowData);
            }

            // The concatenation of column names separated by a space
            String headNames = "";
            // The concatenation of a series of dashes to divide column names and values
            String headDivs = "";

            // Compose headNames and headDivs for each column
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {

                // The width is the column width plus 1, which leaves one space between columns.
                // For example, a column whose longest text is 10 characters is padded to 11.
                headNames += String.format(new StringBuilder()
                        .append("%-")
                        .append(minColLen.get(i - 1) + 1)
                        .append("s")
                        .toString(), rsmd.getColumnName(i));

                // A new char array is all '\0', so the replace gives exactly that many dashes,
                // followed by the same one-space gap.
                headDivs += new String(new char[minColLen.get(i - 1)])
                        .replace("\0", "-") + " ";
            }

            // Print headNames and headDivs in the console
            System.out.println(headNames);
            System.out.println(headDivs);

            // Print results in the console
            for (ArrayList<String> rowData : results) {

                String row = "";

                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    int colLen = minColLen.get(i - 1) + 1;
                    // Uses the same width+1 padding as the header so values line up under the
                    // dashes.
                    row += String.format(new StringBuilder()
                            .append("%-")
                            .append(colLen)
                            .append("s")
                            .toString(), rowData.get(i - 1));
                }
                System.out.println(row);
            }

            // Print the number of record(s) being selected by the stored procedure
            System.out.println(new StringBuilder()
                    .append("  ").append(results.size())
                    .append(" record(s) selected\n")
                    .toString());

        } catch (SQLException e) {
            System.out.println(e);
            System.exit(1);
        }
    }

    /**
     * This function prints the expected arguments to the console with respect to the number of
     * provided input arguments.
     *
     * @param argsLen The number of provided input arguments
     */
    private static void printArgsError(int argsLen) {
        System.out.println(new StringBuilder()
                .append("Error: Expected ")
                .append(IN_ARGS_NUM)
                .append(" input arguments, but received ")
                .append(argsLen)
                .append(" input arguments.")
                .toString());
        System.out.println("Expected arguments: "
                + "<1-userid> <2-applid> <3-sqlid> <4-server> <5-port> <6-db2loc> <7-spSchemaName> [<8-deSchemaName>] [<9-deCollid>] [<10-deDBName>] [<11-deUnrestrict>]");
        System.out.println("   1 = user id used to request PassTicket and connect to Db2 system\n"
                + "   2 = application name defined in the RACF profile on the Db2 system\n"
                + "   3 = SQL authorization ID to call deprovision stored procedure\n"
                + "   4 = server name of the Db2 system\n"
                + "   5 = port number assigned to the Db2 system\n"
                + "   6 = Db2 location name defined during installation\n"
                + "   7 = schema name of the deprovision stored procedure\n"
                + "   8 = schema name that qualifies objects to be deprovisioned\n"
                + "   9 = collection id of the package to be freed\n"
                + "  10 = database name to be deprovisioned\n"
                + "  11 = drop tables with RESTRICT ON DROP attribute (default: N)");
    }
}
