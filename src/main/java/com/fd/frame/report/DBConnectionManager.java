package com.fd.frame.report;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * 数据库连接池管理。
 * Connection pools described by a properties file, each by keys prefixed with its name:
 * &lt;pool&gt;.url, &lt;pool&gt;.user and &lt;pool&gt;.password. A freed connection is handed out
 * again by the next getConnection of the same pool. Safe across threads.
 */
public class DBConnectionManager {

	/**
	 * One manager per properties file.
	 */
	private static HashMap<String, DBConnectionManager> instances = new HashMap<String, DBConnectionManager>();

	private Properties props = new Properties();

	private HashMap<String, List<Connection>> freeConnections = new HashMap<String, List<Connection>>();

	private DBConnectionManager(String profile) throws IOException {
		InputStream in = new FileInputStream(profile);
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	public static synchronized DBConnectionManager getInstance(String profile)
			throws IOException {
		DBConnectionManager manager = instances.get(profile);
		if (manager == null) {
			manager = new DBConnectionManager(profile);
			instances.put(profile, manager);
		}
		return manager;
	}

	public synchronized Connection getConnection(String poolName)
			throws SQLException {
		String url = props.getProperty(poolName + ".url");
		if (url == null) {
			throw new SQLException("未定义的连接池：" + poolName);
		}
		List<Connection> free = freeConnections.get(poolName);
		if (free != null && !free.isEmpty()) {
			return free.remove(free.size() - 1);
		}
		return DriverManager.getConnection(url, props.getProperty(poolName
				+ ".user"), props.getProperty(poolName + ".password"));
	}

	public synchronized void freeConnection(String poolName, Connection conn) {
		List<Connection> free = freeConnections.get(poolName);
		if (free == null) {
			free = new ArrayList<Connection>();
			freeConnections.put(poolName, free);
		}
		free.add(conn);
	}
}
