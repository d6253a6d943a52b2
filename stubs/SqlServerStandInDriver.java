/*
 * Stand-in for a Microsoft SQL Server recipient, which cannot run on the build machines.
 * A JDBC driver for URLs jdbc:sqlserver-stand-in:<rest> that opens jdbc:<rest> (a MariaDB database
 * holding the recipient's tables) and hands every call through, except that the TYPE_NAME of
 * getColumns comes back in lower case, as SQL Server's driver reports it.
 * Name this class in driverClassName2: it registers itself with DriverManager when it loads.
 */

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class SqlServerStandInDriver implements InvocationHandler {

	private static final String PREFIX = "jdbc:sqlserver-stand-in:";

	static {
		try {
			// The driver itself has no target: a plain Object answers toString, equals and hashCode.
			DriverManager.registerDriver(wrap(new Object(), Driver.class));
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Object target;

	private SqlServerStandInDriver(Object target) {
		this.target = target;
	}

	private static <T> T wrap(Object target, Class<T> type) {
		return type.cast(Proxy.newProxyInstance(SqlServerStandInDriver.class.getClassLoader(), new Class<?>[]{type},
				new SqlServerStandInDriver(target)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
			case "acceptsURL":
				return ((String) args[0]).startsWith(PREFIX);
			case "connect":
				String url = (String) args[0];
				return url.startsWith(PREFIX)
						? wrap(DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), (Properties) args[1]), Connection.class)
						: null;
			default:
				break;
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (result instanceof DatabaseMetaData) {
			return wrap(result, DatabaseMetaData.class);
		}
		if ("getColumns".equals(method.getName())) {
			return wrap(result, ResultSet.class);
		}
		if (target instanceof ResultSet && "getString".equals(method.getName()) && "TYPE_NAME".equals(args[0]) && result != null) {
			return ((String) result).toLowerCase();
		}
		return result;
	}

}
