/*
 * Stand-in for the Db2 for z/OS JDBC driver, for running off z/OS. There is no Db2 server here, so
 * this driver hands each jdbc:db2: connection on to a MariaDB server (stubs/start-db2, stubs/db2.sql)
 * through MariaDB Connector/J, and runs SET CURRENT SQLID as MariaDB's SET ROLE.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {

    private static final String DB2_PREFIX = "jdbc:db2:";

    /*
     * SET CURRENT SQLID = '<id>', with any quote in the id doubled.
     */
    private static final Pattern SET_SQLID = Pattern.compile(
            "\\s*SET\\s+CURRENT\\s+SQLID\\s*=\\s*('(?:[^']|'')*')\\s*", Pattern.CASE_INSENSITIVE);

    // DriverManager finds the driver once the program has loaded this class by name
    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(DB2_PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {

        if (!acceptsURL(url)) {
            return null;
        }

        // jdbc:db2://H:P/LOC becomes jdbc:mariadb://H:P/LOC: the location name is a MariaDB database
        String mariadbUrl = new StringBuilder()
                .append("jdbc:mariadb:")
                .append(url.substring(DB2_PREFIX.length()))
                .toString();

        // Only the user is passed on: MariaDB cannot check a RACF PassTicket, and the stand-in's
        // accounts have no password
        Properties mariadbInfo = new Properties();
        if (info.getProperty("user") != null) {
            mariadbInfo.setProperty("user", info.getProperty("user"));
        }
        final Connection con = DriverManager.getConnection(mariadbUrl, mariadbInfo);

        // The statements of the connection run SET CURRENT SQLID as SET ROLE
        return (Connection) Proxy.newProxyInstance(DB2Driver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object result = call(con, method, args);
                        if (method.getName().equals("createStatement")) {
                            return sqlidStatement((Statement) result);
                        }
                        return result;
                    }
                });
    }

    /*
     * Wraps a statement so that any SQL text given to it that sets the SQLID sets the role instead.
     */
    private static Statement sqlidStatement(final Statement stmt) {
        return (Statement) Proxy.newProxyInstance(DB2Driver.class.getClassLoader(),
                new Class<?>[] {Statement.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (args != null && args.length > 0 && args[0] instanceof String) {
                            Matcher m = SET_SQLID.matcher((String) args[0]);
                            if (m.matches()) {
                                args[0] = new StringBuilder()
                                        .append("SET ROLE ")
                                        .append(m.group(1))
                                        .toString();
                            }
                        }
                        return call(stmt, method, args);
                    }
                });
    }

    /*
     * Calls the MariaDB object and throws what it throws, such as its SQLException, unwrapped.
     */
    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
