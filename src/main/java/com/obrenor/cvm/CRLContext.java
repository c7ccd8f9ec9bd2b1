/*
 * Keeps the CRL state for one CA. The constructor loads the CA certificate and the settings, then
 * tries a local CRL file. When checking is on, that CRL is dropped unless the CA's public key
 * verifies it, and the constructor then calls getX509CRL. getX509CRL, holding a read semaphore,
 * starts a CRLDownloadThread when the CRL is missing, out of its validity period or timed download
 * is on. It does so only if a URL is known and m_status is 0. setX509CRL stores a new CRL under
 * the semaphore lock and resets m_status. Callers get the current CRL at once, which may be null
 * or old.
 */
package com.obrenor.cvm;

import com.obrenor.cert.Names;
import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;
import com.obrenor.util.Semaphore;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRLContext
{
	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	private String m_CaAlias = null;

	/**
	 * CRL对象
	 */
	private X509CRL m_X509CRL = null;

	/**
	 * CA的证书
	 */
	private X509Certificate m_CaCert = null;

	/**
	 * CA证书路径
	 */
	private String m_CAFilePath = null;

	/**
	 * CRL下载地址
	 */
	private String m_CrlUrl = null;

	/**
	 * 用户证书中的CRL下载地址
	 */
	private String m_UserCrlUrl = null;

	/**
	 * CRL文件路径
	 */
	private String m_CrlFilePath = null;

	/**
	 * 账号证书的HASH值
	 * 
	 */
	private String m_AccountHash = null;

	/**
	 * CRL下载异常时的重试策略
	 */
	private int[] m_RetryPolicy = null;

	/**
	 * 是否不检查CRL
	 */
	private boolean m_isNotCheckCRL = false;

	/**
	 * 信号灯
	 */
	private Semaphore m_semaphore = new Semaphore();

	/**
	 * CRL的下载状态 0：表示没有下载； 1：表示正在下载；
	 */
	private int m_status = 0;

	/**
	 * 是否定时下载
	 */
	private boolean m_TimingDownload = false;

	/**
	 * 判断是否定时下载
	 */
	public boolean isTimingDownload()
	{
		return m_TimingDownload;
	}

	/**
	 * 取消定时下载
	 */
	public void cancelTimingDownload()
	{
		// After this, getX509CRL starts a download only when the CRL is missing or has left its
		// validity period.
		this.m_TimingDownload = false;
	}

	/**
	 * 构造方法
	 * 
	 * @param confInfo
	 *            CRL上下文的配置信息
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	public CRLContext(CRLContextConfInfo confInfo) throws IOException, CertificateException, NoSuchProviderException
	{
		this.m_CaCert = X509Certificate.getInstanceFromFile(confInfo
				.getCAFilePath());
		this.m_CAFilePath = confInfo.getCAFilePath();
		this.m_CrlFilePath = confInfo.getCRLFilePath();
		this.m_CrlUrl = confInfo.getCRLUrl();
		this.m_RetryPolicy = confInfo.getRetryPolicy();
		Names names = this.m_CaCert.getSubjectNames();
		// The alias is the subject CN, or else the first value of the first name key, e.g.
		// "O=Bank" with no CN gives "Bank".
		this.m_CaAlias = (names.getItem("CN") != null) ? names.getItem("CN")
				: names.getItems(names.keys().nextElement())
						.elementAt(0);

		this.m_isNotCheckCRL = confInfo.isNotCheckCRL();

		this.m_AccountHash = confInfo.getAccountHash();

		// 是否定时下载
		this.m_TimingDownload = confInfo.isTimingDownload();

		// 尝试从本地的CRL文件加载。
		try
		{
			this.m_X509CRL = X509CRL
					.getInstanceFromFile(this.m_CrlFilePath);
			// With CRL checking switched off, the loaded CRL is kept without signature
			// verification.
			if (!this.m_isNotCheckCRL
					&& !isCRLIssuedByLegalCA(this.m_X509CRL, this.m_CaCert))
			{
				log.warn("(" + this.m_CaAlias + ")下载到的CRL不是由指定CA颁发的。");
				this.m_X509CRL = null;
			}

			log.info("加载CRL成功(" + this.m_CaAlias + "),(CrlFilePath:"
					+ this.m_CrlFilePath + ")。");
		} catch (Exception e)
		{
			// Any load failure leaves m_X509CRL null, so the getX509CRL call below tries a
			// download.
			log.warn("(" + this.m_CaAlias + ")读取CRL文件错误：["
					+ e.getMessage() + "]" + this.m_CrlFilePath);
		}
		getX509CRL();
	}

	/**
	 * CRL是否由正确的CA颁发
	 * 
	 * @param x509CRL
	 *            X509CRL
	 * @param caCert
	 *            CA证书
	 * @return CRL是否由该CA颁发
	 */
	public boolean isCRLIssuedByLegalCA(X509CRL x509CRL, X509Certificate caCert)
	{
		// Stays false on any verification exception, including a null CRL or a wrong key.
		boolean b = false;
		try
		{
			x509CRL.verify(caCert.getPublicKey());
			b = true;
		} catch (Exception e)
		{
			log.debug(e.getMessage());
		}
		return b;
	}

	/**
	 * 获取CA证书
	 * 
	 * @return 获取CA证书
	 */
	public X509Certificate getCaCert()
	{
		return this.m_CaCert;
	}

	/**
	 * 获取CRL
	 * 
	 * @param userCrlUrl
	 *            用户证书中的CRL下载地址
	 * @return CRL
	 */
	public X509CRL getX509CRL(String userCrlUrl)
	{
		// The user URL is kept in the field, so later calls without an argument still see it when
		// checking for a known address.
		this.m_UserCrlUrl = userCrlUrl;
		return this.getX509CRL();
	}

	/**
	 * 获取CRL
	 * 
	 * @return CRL
	 */
	public X509CRL getX509CRL()
	{
		try
		{
			this.m_semaphore.waitReadSemaphore();
			// A valid CRL still triggers a download while timed download is on, so each call
			// refreshes it in the background.
			if (this.m_X509CRL == null || !this.m_X509CRL.isOnValidPeriod()
					|| this.m_TimingDownload)
			{
				if (this.m_CrlUrl == null && this.m_UserCrlUrl == null)
				{
					log.error("(" + this.m_CaAlias + ")"
							+ "无法从配置文件或用户证书中取得CRL下载地址。");
				} else if (m_status == 0)
				{
					synchronized (m_semaphore)
					{
						CRLDownloadThread thread = new CRLDownloadThread(this);
						thread.start();
					}
				} else
				{
					log.info("(" + this.m_CaAlias + ")" + "已经启动了下载线程，退出……");
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} finally
		{
			this.m_semaphore.releaseReadSemaphore();
		}
		// Returned without waiting for the thread, so this may be null or the old CRL while a
		// download runs.
		return this.m_X509CRL;
	}

	/**
	 * 设置CRL Object
	 * 
	 * @param x509crl
	 *            X509CRL
	 */
	public void setX509CRL(X509CRL x509crl)
	{
		try
		{
			this.m_semaphore.lock();
			this.m_X509CRL = x509crl;
			// Resetting to 0 lets a later getX509CRL start another download.
			m_status = 0;
		} catch (InterruptedException e)
		{
			return;
		} finally
		{
			this.m_semaphore.unlock();
		}
	}

	/**
	 * 获取重试策略
	 * 
	 * @return 重试策略
	 */
	public int[] getRetryPolicy()
	{
		return this.m_RetryPolicy;
	}

	/**
	 * 获取CRL的下载状态
     * -- 0：表示没有下载； 
     * -- 1：表示正在下载；
	 * 
	 * @return 0：表示没有下载； 1：表示正在下载；
	 */
	public int getStatus()
	{
		return m_status;
	}

	/**
	 * 设置下载状态为没有下载
	 */
	public void setDownloaded()
	{
		m_status = 0;
	}

	/**
	 * 设置下载状态为正在下载
	 */
	public void setDownloading()
	{
		m_status = 1;
	}

	/**
	 * 获取CRL下载地址
	 * 
	 * @return CRL下载地址
	 */
	public String getCrlUrl()
	{
		return this.m_CrlUrl;
	}

	/**
	 * 设置CRL下载地址
	 * 
	 * @param crlUrl
	 *            CRL下载地址
	 */
	public void setCrlUrl(String crlUrl)
	{
		this.m_CrlUrl = crlUrl;
	}

	/**
	 * 获取用户证书中的CRL地址
	 * 
	 * @return 用户证书中的CRL地址
	 */
	public String getUserCrlUrl()
	{
		return m_UserCrlUrl;
	}

	/**
	 * 获取CRL文件路径
	 * 
	 * @return CRL文件路径
	 */
	public String getCrlFilePath()
	{
		return m_CrlFilePath;
	}

	/**
	 * 获取CA的别名
	 * 
	 * @return CA的别名
	 */
	public String getCaAlias()
	{
		return m_CaAlias;
	}

	/**
	 * 是否不检查CRL
	 * 
	 * @return 是否不检查CRL
	 */
	public boolean isNotCheckCRL()
	{
		return m_isNotCheckCRL;
	}

	/**
	 * 返回CA证书文件的路径
	 * 
	 * @return CA证书文件的路径
	 */
	public String getCAFilePath()
	{
		return m_CAFilePath;
	}

	/**
	 * 返回账号证书的hash值
	 * 
	 * @return 账号证书的hash值
	 */
	public String getAccountHash()
	{
		return m_AccountHash;
	}

}
