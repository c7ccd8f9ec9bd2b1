/*
 * Reads certificate rows from the OBRENOR_CERTINFO table by serial number or by the user id kept
 * in USER_ADDTIONAL_FIELD1. DbConnection.getConnectionType() decides whether to use the TopRA
 * pool, the ObrenorRA pool, or TopRA first with ObrenorRA as fallback. The two public dispatchers
 * switch on that mode and call per-pool lookups. Each lookup borrows a pooled connection, runs one
 * prepared query, maps the columns into a CertInfo and releases the result set, statement and
 * connection in finally. Serial lookups take the first matching row, while user-id lookups scan
 * every row for the first certificate that parses, passes CertUtils.isOnValidPeriod and is not in
 * REVOKE status.
 */
package com.obrenor.base.dao;

import com.obrenor.util.CertUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Looks up certificate rows in OBRENOR_CERTINFO from the TopRA pool, the ObrenorRA pool, or both,
 * depending on the dbmodel reported by DbConnection.
 */
public class CertDao {
	private static final Logger log = Logger.getLogger(CertDao.class);
	/**
	 * Only written to the debug log at the start of each lookup; no query or result is matched
	 * against it.
	 */
	private final String logPattern = "(.*iTrusChina.*)|(.*天威诚信.*),";
	
	public CertDao() {

	}
	
	/**
	 * 根据序列号找Cert，支持双库查询
	 * @param serialnumber
	 * @return 查到的证书信息，可能为null
	 */
	public CertInfo findCertByCertSerialnumber(String serialnumber) {
		log.info(">>findCert("+serialnumber+")");
		// The mode is read on every call, and the getInstance() call here builds the singleton and
		// its pools on the first lookup.
		int dbmodel = DbConnection.getInstance().getConnectionType();
		CertInfo cert = null;
		log.info("dbmodel["+dbmodel+"]");
		// In mode 3 TopRA is asked first. ObrenorRA is tried only when TopRA returns nothing or a
		// row whose CERT_SIGN_BUF is null.
		switch (dbmodel) {
		case 1:
			cert = findCertFromObrenorRABySerialnumber(serialnumber);
			break;
		case 2:
			cert = findCertFromTopRABySerialnumber(serialnumber);
			break;
		case 3:
			cert = findCertFromTopRABySerialnumber(serialnumber);
			// ObrenorRA is queried again if TopRA gives null or a null CERT_SIGN_BUF. Because the
			// ObrenorRA lookup never returns null, mode 3 always ends with a non-null object.
			if (cert != null && cert.getCertSignBuf() != null)
				break;
			log.info("cert or certbuf is null,do findCertFromObrenorRABySerialnumber");
			cert = findCertFromObrenorRABySerialnumber(serialnumber);
			break;
		default:
			log.error("Error, wrong dbmodel[" + dbmodel + "],数据库配置项dbmodel不被支持");
			throw new RuntimeException("Error, wrong dbmodel[" + dbmodel + "],数据库配置项dbmodel不被支持");
		}
		// The result differs by mode: mode 1 can give an empty CertInfo, and mode 2 can give null,
		// so callers must check both null and getCertSignBuf().
		return cert;
	}
	
	/**
	 * 从TopRA中做精确匹配找Cert
	 * @param certSerialnumber
	 * @return 找不到或查询异常时返回null
	 */
	public CertInfo findCertFromTopRABySerialnumber(String certSerialnumber) {
		log.info(">>findCertFromTopRABySerialnumber(" + certSerialnumber + ")");
		log.debug(logPattern);
		// The exact match uses the uppercased value, so input "ab12" is queried as "AB12".
		certSerialnumber = certSerialnumber.toUpperCase();

		CertInfo info = new CertInfo();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DbConnection.getInstance().getTopRAConnection();
			log.info("conn:" + conn.toString());
			String sql = "select * from OBRENOR_CERTINFO " + " where CERT_SERIALNUMBER = ?";
			log.info("Sql:" + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, certSerialnumber);
			rs = ps.executeQuery();
			// Only the first row is read; if several rows share a serial number, the one returned
			// depends on the database's row order, since the query has no ORDER BY.
			if (rs.next()) {
				info.setCertSignBuf(rs.getString("CERT_SIGN_BUF"));
				info.setCertSerialnumber(rs.getString("CERT_SERIALNUMBER"));
				info.setUserId(rs.getString("USER_ADDTIONAL_FIELD1"));
				info.setStatus(rs.getString("CERT_STATUS"));
				log.info("cert has find from TopRA");
				// Returning here still runs the finally block, so the connection goes back to the
				// pool before the caller gets the result.
				return info;
			} else {
				log.error("未找到对应公钥证书，cert not find from TopRA");
			}
		} catch (SQLException e) {
			log.error("findCertFromTopRABySerialnumber error,查询证书异常");
			log.error(e.getMessage(), e);
		} finally {
			// Resources are released in reverse order of acquisition: result set, statement, then
			// connection.
			try {
				DbConnection.release(rs);
				DbConnection.release(ps);
				DbConnection.release(conn);
			} catch (SQLException e) {
				log.error("DbConnection.release error,关闭异常");
				log.error(e.getMessage(), e);
			}
		}
		// Reached both when no row matches and after a caught SQLException, so null means either
		// "not found" or "query failed".
		return null;
	}
	
	/**
	 * 从ItrusRA中做精确匹配找Cert
	 * @param certSerialnumber
	 * @return 总是返回非null对象；找不到或查询异常时返回未填充内容的对象
	 */
	public CertInfo findCertFromObrenorRABySerialnumber(String certSerialnumber) {
		log.info(">>findCertFromObrenorRABySerialnumber(" + certSerialnumber + ")");
		log.debug(logPattern);
		certSerialnumber = certSerialnumber.toUpperCase();

		// Created before the query and returned on every path, so a miss or an SQLException yields
		// a CertInfo with all fields unset rather than null.
		CertInfo info = new CertInfo();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DbConnection.getInstance().getObrenorRAConnection();
			log.info("conn:" + conn);
			String sql = "select * from OBRENOR_CERTINFO " + " where CERT_SERIALNUMBER = ?";
			log.info("Sql:" + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, certSerialnumber);
			rs = ps.executeQuery();
			if (rs.next()) {
				info.setCertSignBuf(rs.getString("CERT_SIGN_BUF"));
				info.setCertSerialnumber(rs.getString("CERT_SERIALNUMBER"));
				info.setUserId(rs.getString("USER_ADDTIONAL_FIELD1"));
				info.setStatus(rs.getString("CERT_STATUS"));
				log.info("cert has find from ObrenorRA");
			} else {
				log.error("未找到对应公钥证书，cert not find from ObrenorRA");
			}
		} catch (SQLException e) {
			log.error("findCertFromTopRAByUID error,查询证书异常");
			log.error(e.getMessage(), e);
		} finally {
			try {
				DbConnection.release(rs);
				DbConnection.release(ps);
				DbConnection.release(conn);
			} catch (Exception e) {
				log.error("DbConnection.release error,关闭异常");
				log.error(e.getMessage(), e);
			}
		}
		return info;
	}
	
	/**
	 * 根据UID用户身份号，查找对应的公钥 支持双库查询
	 * 
	 * @param userID
	 * @return null-查找不到对应证书；！=null-查找到证书
	 */
	public CertInfo findByCertUID(String userID) {
		log.info(">>findByCertUID(" + userID + ")");
		log.debug(logPattern);
		int dbmodel = DbConnection.getInstance().getConnectionType();
		CertInfo cert = null;
		log.info("dbmodel[" + dbmodel + "]");
		switch (dbmodel) {
		case 1: {
			cert = findCertFromObrenorRAByUID(userID);
		}
			break;
		case 2: {
			cert = findCertFromTopRAByUID(userID);
		}
			break;
		case 3: {
			log.info("do findCertFromTopRAByUID");
			cert = findCertFromTopRAByUID(userID);
			// Mode 3 falls back to ObrenorRA when TopRA has no usable certificate. The fallback
			// itself may return null.
			if (cert != null && cert.getCertSignBuf() != null) {
				break;
			}
			log.info("cert or certbuf is null,do findCertFromObrenorRAByUID");
			cert = findCertFromObrenorRAByUID(userID);
		}
			break;
		default:
			log.error("Error, wrong dbmodel[" + dbmodel + "],数据库配置项dbmodel不被支持");

			throw new RuntimeException("Error, wrong dbmodel[" + dbmodel + "],数据库配置项dbmodel不被支持");
		}
		// In modes 1 and 3 this can be null when ObrenorRA has no usable certificate either.
		return cert;
	}

	/**
	 * 从TopRA中按UID找Cert，逻辑为：找有很多个Cert，遍历所有的Cert，找到在有效期以内的，且状态没有被撤销，即为找到。
	 * 
	 * @param userID
	 * @return 找不到返回null
	 */
	private CertInfo findCertFromTopRAByUID(String userID) {
		log.info(">>findCertFromTopRAByUID(" + userID + ")");
		log.debug(logPattern);
		CertInfo info = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DbConnection.getInstance().getTopRAConnection();
			log.info("conn:" + conn);
			String sql = "select * from OBRENOR_CERTINFO " + "where USER_ADDTIONAL_FIELD1 = ?";
			log.info("Sql:" + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, userID);
			rs = ps.executeQuery();
			// All matching rows are buffered first, and parsing and filtering happen only after
			// the whole result set has been read.
			List<CertInfo> certs = new ArrayList<CertInfo>();
			while (rs.next()) {
				info = new CertInfo();
				info.setCertSignBuf(rs.getString("CERT_SIGN_BUF"));
				info.setCertSerialnumber(rs.getString("CERT_SERIALNUMBER"));
				info.setUserId(rs.getString("USER_ADDTIONAL_FIELD1"));
				info.setStatus(rs.getString("CERT_STATUS"));
				log.info("cert has find from TopRA");
				certs.add(info);
			}
			// Rows are tried in result-set order and the first usable one wins; for example, rows
			// [REVOKE, in period] then [VALID, in period] return the second. A CERT_SIGN_BUF that
			// fails to parse is logged and skipped instead of ending the search.
			if (certs.size() >= 1) {
				for (CertInfo certInfo : certs) {
					X509Certificate cert = null;
					try {
						cert = CertUtils.getX509CertificateFromBase64(certInfo.getCertSignBuf());
					} catch (CertificateException e) {
						log.error(e.getMessage(), e);
						continue;
					}
					// The status comparison ignores case, so "revoke" and "Revoke" are rejected
					// too; any other status value counts as usable.
					if (CertUtils.isOnValidPeriod(cert) && !certInfo.getStatus().equalsIgnoreCase("REVOKE"))
						return certInfo;
				}

			}
		} catch (SQLException e) {
			log.error("findCertFromTopRAByUID error,查询证书异常");
			log.error(e.getMessage(), e);
		} finally {
			try {
				DbConnection.release(rs);
				DbConnection.release(ps);
				DbConnection.release(conn);
			} catch (SQLException e) {
				log.error("DbConnection.release error,关闭异常");
				log.error(e.getMessage(), e);
			}
		}
		// Logged on every path that did not return a match, including after an SQLException,
		// because a match returns from inside the loop before reaching this point.
		log.error("未找到对应公钥证书，cert not find from TopRA");
		return null;
	}

	/**
	 * 从ItrusRA中按UID找Cert，逻辑为：找有很多个Cert，遍历所有的Cert，找到在有效期以内的，且状态没有被撤销，即为找到。
	 * 
	 * @param userID
	 * @return 找不到返回null
	 */
	private CertInfo findCertFromObrenorRAByUID(String userID) {
		log.info(">>findCertFromObrenorRAByUID(" + userID + ")");
		log.debug(logPattern);
		CertInfo info = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DbConnection.getInstance().getObrenorRAConnection();
			log.info("conn:" + conn);
			String sql = "select * from OBRENOR_CERTINFO " + "where USER_ADDTIONAL_FIELD1 = ?";
			log.info("Sql:" + sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, userID);
			rs = ps.executeQuery();
			List<CertInfo> certs = new ArrayList<CertInfo>();
			while (rs.next()) {
				info = new CertInfo();
				info.setCertSignBuf(rs.getString("CERT_SIGN_BUF"));
				info.setCertSerialnumber(rs.getString("CERT_SERIALNUMBER"));
				info.setUserId(rs.getString("USER_ADDTIONAL_FIELD1"));
				info.setStatus(rs.getString("CERT_STATUS"));
				log.info("cert has find from TopRA");
				certs.add(info);
			}
			if (certs.size() >= 1) {
				for (CertInfo certInfo : certs) {
					X509Certificate cert = null;
					try {
						cert = CertUtils.getX509CertificateFromBase64(certInfo.getCertSignBuf());
					} catch (CertificateException e) {
						log.error(e.getMessage(), e);
						continue;
					}
					if (CertUtils.isOnValidPeriod(cert) && !certInfo.getStatus().equalsIgnoreCase("REVOKE"))
						return certInfo;
				}
			}
		} catch (Exception e) {
			log.error("findCertFromObrenorRAByUID error,查询证书异常");
			log.error(e.getMessage(), e);
		} finally {
			try {
				DbConnection.release(rs);
				DbConnection.release(ps);
				DbConnection.release(conn);
			} catch (Exception e) {
				log.error("DbConnection.release error,关闭异常");
				log.error(e.getMessage(), e);
			}
		}
		// Unlike the TopRA variant, no log line marks a miss here; null covers no rows, no usable
		// row and any failure.
		return null;
	}

}
