/*
 * Holds the process-wide JDBC connection pools for the two certificate databases. On the first
 * getInstance() call, the private constructor reads dbmodel from the static ServerConfig. It
 * builds a DBCP BasicDataSource for ObrenorRA (mode 1), TopRA (mode 2) or both (mode 3), and
 * records the mode in a static field that getConnectionType() returns. Callers borrow connections
 * through the per-pool getters and pass ResultSet, Statement and Connection objects back to
 * release(), which closes them.
 */
package com.obrenor.base.dao;

import com.obrenor.base.ServerConfParser;
import com.obrenor.base.ServerConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DbConnection {
	private static final Logger log = Logger.getLogger(DbConnection.class);
	/**
	 * Loaded once when the class is initialised, so later configuration changes reach neither the
	 * pools nor getDBType().
	 */
	private static ServerConfig config = ServerConfParser.getInstance().getServerConfig();
	private static DataSource topRA_dataSource = null;
	private static DataSource obrenorRA_dataSource = null;
	/**
	 * Stays -1 until the constructor succeeds; after that it is 1, 2 or 3 and tells which of the
	 * two DataSource fields were built.
	 */
	private static int dbmodel = -1;
	private static DbConnection instance = null;

	/**
	 * 建立DbCP连接池对象
	 * 
	 * @param dbDrv
	 * @param dbUrl
	 * @param dbUser
	 * @param dbPwd
	 * @return 配置好的连接池
	 */
	public static DataSource setupDataSource(String dbDrv, String dbUrl, String dbUser, String dbPwd) {
		log.info(">>setupDataSource()");
		log.info("dbDrv[" + dbDrv + "]");
		log.info("dbUrl[" + dbUrl + "]");
		log.info("dbUser[" + dbUser + "]");
		BasicDataSource bds = new BasicDataSource();
		bds.setDriverClassName(dbDrv);
		bds.setUrl(dbUrl);
		bds.setUsername(dbUser);
		bds.setPassword(dbPwd);
		// Allows up to 100 borrowed and 15 idle connections; a borrower beyond 100 waits up to
		// 10000 ms before DBCP raises an SQLException.
		bds.setMaxActive(100);
		bds.setMaxIdle(15);
		bds.setMaxWait(10000);
		return bds;
	}

	/**
	 * 从TopRA库连接池获得一个Connection
	 * @return 失败时返回null
	 */
	public Connection getTopRAConnection() {
		log.info(">>getTopRAConnection()");
		Connection conn = null;
		try {
			// The cast serves only to log the pool counts and relies on the field holding the
			// BasicDataSource built by setupDataSource.
			BasicDataSource bds = (BasicDataSource) topRA_dataSource;
			log.info("NumActive:" + bds.getNumActive() + "," + "NumIdle:" + bds.getNumIdle());
			conn = topRA_dataSource.getConnection();
		} catch (SQLException e) {
			log.error("getTopRAConnection  Error!");
			log.error(e.getMessage(), e);
		}

		// Null whenever getConnection fails, for example when the 10000 ms wait runs out, because
		// the SQLException is logged here and not rethrown.
		return conn;
	}

	/**
	 * 关闭topRA_dataSource
	 * @throws SQLException
	 */
	public void shutdownTopRA() throws SQLException {
		log.info(">>shutdownTopRA()");
		BasicDataSource bds = (BasicDataSource) topRA_dataSource;
		bds.close();
	}

	/**
	 * 从ItrusRAica库连接池获得一个Connection
	 * @return 失败时返回null
	 */
	public Connection getObrenorRAConnection() {
		log.info(">>getObrenorRAConnection()");
		Connection conn = null;
		try {
			BasicDataSource bds = (BasicDataSource) obrenorRA_dataSource;
			log.info("NumActive: " + bds.getNumActive() + "," + "NumIdle: " + bds.getNumIdle());
			conn = obrenorRA_dataSource.getConnection();
		} catch (SQLException e) {
			log.error("getObrenorRAConnection  Error!");
			log.error(e.getMessage(), e);
		}
		return conn;
	}
	
	/**
	 * 关闭ItrusRA_dataSource
	 * @throws SQLException
	 */
	public void shutdownObrenorRA() throws SQLException {
		log.info(">>shutdownItrusRA()");
		BasicDataSource bds = (BasicDataSource) obrenorRA_dataSource;
		bds.close();
	}

	
	/**
	 * 唯一的private构造方法，从服务配置读取内容，支持3种模式[itrusca、seltezo、itrusca+seltezo]
	 */
	private DbConnection() {
		log.info(">>DbConnection()");
		log.info("模式[" + config.getDbmodel() + "]");
		// A non-numeric setting fails in Integer.parseInt with NumberFormatException; that, like
		// the default branch, leaves instance null, so the next getInstance() tries again.
		switch (Integer.parseInt(config.getDbmodel())) {
		case 1:
			log.info("itrusca模式[" + config.getDbmodel() + "]");
			obrenorRA_dataSource = setupDataSource(config.getIca_driverclass(), config.getIca_dburl(), config.getIca_user(), config.getIca_password());
			dbmodel = 1;
			break;
		case 2:
			log.info("topca模式[" + config.getDbmodel() + "]");
			topRA_dataSource = setupDataSource(config.getTop_driverclass(), config.getTop_dburl(), config.getTop_user(), config.getTop_password());
			dbmodel = 2;
			break;
		case 3:
			log.info("itrusca+topca模式[" + config.getDbmodel() + "]");
			obrenorRA_dataSource = setupDataSource(config.getIca_driverclass(), config.getIca_dburl(), config.getIca_user(), config.getIca_password());
			topRA_dataSource = setupDataSource(config.getTop_driverclass(), config.getTop_dburl(), config.getTop_user(), config.getTop_password());
			dbmodel = 3;
			break;
		default:
			log.error("没有这种连接模式，dbmodel=" + config.getDbmodel());
			throw new RuntimeException("没有这种连接模式，dbmodel=" + config.getDbmodel());
		}
	}
	
	
	/**
	 * Synchronized, so concurrent first calls run the constructor once and build the pools once.
	 */
	public static synchronized DbConnection getInstance() {
		log.info(">>getInstance()");
		if (instance == null) {
			instance = new DbConnection();
		}
		return instance;
	}
	/**
	 * Reads the static mode set by the constructor; CertDao obtains it through getInstance(), so
	 * the constructor has already run.
	 */
	public int getConnectionType(){
		log.info(">>getConnectionType()");
		log.info("dbmodel["+dbmodel+"]");
		return dbmodel;
	}
	
	/**
	 * Static and independent of the pools, so it works without constructing the singleton.
	 */
	public static String getDBType(){
		log.info(">>getDBType()");
		log.info("DBType["+config.getDbtype()+"]");
		return config.getDbtype();
	}

	//---------------------其他公共方法---------------------//
	/**
	 * 关闭连接
	 * @param obj
	 * @throws SQLException
	 */
	public static void release(Object obj) throws SQLException {
		// Null is ignored, so callers can pass resources that were never opened because an earlier
		// step failed. The type checks are separate ifs, so a PreparedStatement, which is also a
		// Statement, is closed by both branches; JDBC treats the second close() as a no-op.
		log.info(">>release("+obj+")");
		if (obj == null)
			return;
		if (obj instanceof Connection) {
			((Connection) obj).close();
		}
		if (obj instanceof PreparedStatement) {
			((PreparedStatement) obj).close();
		}
		if (obj instanceof ResultSet) {
			((ResultSet) obj).close();
		}
		if (obj instanceof Statement) {
			((Statement) obj).close();
		}
	}
	
}
