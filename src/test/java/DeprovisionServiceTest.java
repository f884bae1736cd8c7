/*
 * These tests start DeprovisionService in a child JVM through the same java executable and class
 * path as the tests, then check its exit status and the exact text it printed to standard output.
 * They set up and inspect the database by sending SQL to the mariadb command-line client, run as a
 * separate process. Failure cases expect status 1 and check only how the output begins. The
 * success case checks the whole report and then queries the database to confirm the objects are
 * gone.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs DeprovisionService as a user does, in a JVM of its own, since every failure ends in
 * System.exit(1). The Db2 tests need the stand-in started by stubs/start-db2.
 */
class DeprovisionServiceTest {

    /*
     * What one run printed on standard output, and its exit status.
     */
    private static class Run {
        final String out;
        final int status;

        Run(String out, int status) {
            this.out = out;
            this.status = status;
        }
    }

    /**
     * Standard error is inherited, so it shows in the test console and out holds standard output
     * only. All output is read before waitFor, because a child that fills the pipe buffer would
     * block and waitFor would never return.
     */
    private static Run run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "DeprovisionService"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = read(p.getInputStream());
        return new Run(out, p.waitFor());
    }

    /*
     * Runs SQL as root with the mariadb client, the way the README sets up a deprovision, and
     * returns what it printed.
     */
    private static String mariadb(String sql) throws IOException, InterruptedException {
        // -N drops column headers, so a query prints bare tab-separated rows, which the final
        // assertion of the success test relies on.
        Process p = new ProcessBuilder("mariadb", "-N").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        OutputStream in = p.getOutputStream();
        in.write(sql.getBytes(StandardCharsets.UTF_8));
        // Closing standard input marks the end of the SQL, so the client runs it and exits;
        // without this, read would wait forever.
        in.close();
        String out = read(p.getInputStream());
        // The SQL is the assertion message, so a failed setup names the statement that failed.
        assertEquals(0, p.waitFor(), sql);
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read blocks until it has data and returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The text is decoded only after every chunk is collected, so a multi-byte character split
        // across two reads still decodes correctly.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The eleven positions are 0 user, 1 applid, 2 sqlid, 3 host, 4 port, 5 location, 6 procedure
     * schema, 7 schema, 8 collection, 9 database and 10 the RESTRICT ON DROP flag shown in the
     * usage text.
     */
    private static String[] args(String sqlid, String port, String spSchemaName) {
        return new String[] {"USER1", "DB2APPL", sqlid, "localhost", port, "DB2LOC", spSchemaName,
                "DEPROV_TEST", "DEPROV_TESTCOLL", "DEPROV_TESTDB", "N"};
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        // Ten arguments, one short of the eleven expected.
        Run r = run("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");

        assertEquals(1, r.status);
        assertTrue(r.out.startsWith("Error: Expected 11 input arguments, but received 10 input arguments.\n"
                + "Expected arguments: <1-userid> <2-applid>"), r.out);
        assertTrue(r.out.contains("  11 = drop tables with RESTRICT ON DROP attribute (default: N)"), r.out);
    }

    @Test
    void applidOverEightCharactersFailsPassTicket() throws Exception {
        String[] a = args("DEPROV", "3306", "DEPROV_SP");
        // Nine characters, one more than the eight that IRRPassTicket.generate accepts for an
        // application name.
        a[1] = "DB2APPL99";
        Run r = run(a);

        assertEquals(1, r.status);
        assertTrue(r.out.startsWith("Error generating RACF PassTicket: USERID=USER1, APPLID=DB2APPL99\n"
                + "Error codes: "), r.out);
    }

    @Test
    void deprovisionDropsSchemaFreesPackagesAndDropsDatabase() throws Exception {
        // A schema with two tables and a view, two packages in a collection, and a database
        mariadb("DROP DATABASE IF EXISTS DEPROV_TEST; DROP DATABASE IF EXISTS DEPROV_TESTDB;"
                + " DELETE FROM DEPROV_SP.SYSPACKAGE WHERE COLLID = 'DEPROV_TESTCOLL';"
                + " CREATE DATABASE DEPROV_TEST; CREATE DATABASE DEPROV_TESTDB;"
                + " CREATE TABLE DEPROV_TEST.T1 (ID INT); CREATE TABLE DEPROV_TEST.T2 (ID INT);"
                + " CREATE VIEW DEPROV_TEST.V1 AS SELECT ID FROM DEPROV_TEST.T1;"
                + " INSERT INTO DEPROV_SP.SYSPACKAGE VALUES ('DEPROV_TESTCOLL', 'P1'), ('DEPROV_TESTCOLL', 'P2');");

        // OBJECT_COUNT is 4 (one view, two tables, one database) and PACKAGE_COUNT is 2, so 6 rows
        // are reported. The view is dropped before the tables.
        Run r = run(args("DEPROV", "3306", "DEPROV_SP"));

        assertEquals(0, r.status, r.out);
        assertEquals("\n"
                + "Value of output parameters\n"
                + "--------------------------\n"
                + "Parameter Name: OBJECT_COUNT\nParameter Value: 4\n"
                + "Parameter Name: PACKAGE_COUNT\nParameter Value: 2\n"
                + "Parameter Name: MESSAGE\nParameter Value: Schema DEPROV_TEST deprovisioned\n"
                + "Parameter Name: RETURN_CODE\nParameter Value: 0\n"
                + "\n"
                + "OBJECT_TYPE OBJECT_NAME        ACTION  \n"
                + "----------- ------------------ ------- \n"
                + "VIEW        DEPROV_TEST.V1     DROPPED \n"
                + "TABLE       DEPROV_TEST.T1     DROPPED \n"
                + "TABLE       DEPROV_TEST.T2     DROPPED \n"
                + "PACKAGE     DEPROV_TESTCOLL.P1 FREED   \n"
                + "PACKAGE     DEPROV_TESTCOLL.P2 FREED   \n"
                + "DATABASE    DEPROV_TESTDB      DROPPED \n"
                + "  6 record(s) selected\n\n", r.out);

        // The tables, the view, the packages and the database are gone
        assertEquals("0\t0\t0\n", mariadb(
                "SELECT (SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'DEPROV_TEST'),"
                + " (SELECT COUNT(*) FROM DEPROV_SP.SYSPACKAGE WHERE COLLID = 'DEPROV_TESTCOLL'),"
                + " (SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = 'DEPROV_TESTDB');"));
    }

    @Test
    void sqlidWithoutGrantFailsOnSetCurrentSqlid() throws Exception {
        // The quote in the id must appear doubled in the printed SET statement; DB2Driver's
        // pattern then accepts it and sends SET ROLE 'O''NEIL'.
        Run r = run(args("O'NEIL", "3306", "DEPROV_SP"));

        assertEquals(1, r.status);
        assertTrue(r.out.startsWith("SET CURRENT SQLID = 'O''NEIL'\n"), r.out);
        assertTrue(r.out.contains("O'NEIL`"), r.out);
    }

    @Test
    void wrongProcedureSchemaFailsOnCall() throws Exception {
        Run r = run(args("DEPROV", "3306", "NO_SUCH_SP"));

        assertEquals(1, r.status);
        // The first line printed is the call text with eight parameter markers, built from the
        // procedure schema argument.
        assertTrue(r.out.startsWith("{CALL NO_SUCH_SP.DEPROVISION_SCHEMA(?,?,?,?,?,?,?,?)}\n"), r.out);
    }

    @Test
    void portWithoutServerFailsToConnect() throws Exception {
        // A port that was free a moment ago
        ServerSocket socket = new ServerSocket(0);
        // Port 0 makes the system pick any free port. Closing the socket leaves nothing listening
        // there, so the connection is refused.
        String port = Integer.toString(socket.getLocalPort());
        socket.close();

        Run r = run(args("DEPROV", port, "DEPROV_SP"));

        assertEquals(1, r.status);
        // The output must start with a java.sql exception name and mention the port.
        assertTrue(r.out.startsWith("java.sql.SQL") && r.out.contains("port:" + port), r.out);
    }
}
