/*
 * Fetches a CA's CRL on a background thread for a CRLContext. The constructor marks the context as
 * downloading. run tries the URL with the retry policy's waits and keeps only a CRL issued by the
 * context's CA, and every exit from run marks the context as downloaded.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;
import com.obrenor.util.FileUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下载CRL的线程：从配置的地址（或用户证书中的地址）下载，按重试策略重试，
 * 只保留由该CA签发的CRL，写入CRL文件并交给CRL上下文。
 */
public class CRLDownloadThread extends Thread
{
	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	private CRLContext m_context;

	public CRLDownloadThread(CRLContext context)
	{
		this.m_context = context;
		// 创建即标记为正在下载，避免同时启动多个下载线程
		context.setDownloading();
		// Daemon, so a pending download or retry wait does not keep the JVM alive.
		setDaemon(true);
	}

	public void run()
	{
		String url = m_context.getCrlUrl() != null ? m_context.getCrlUrl() : m_context.getUserCrlUrl();
		int[] retryPolicy = m_context.getRetryPolicy() == null ? new int[0] : m_context.getRetryPolicy();
		try
		{
			// One attempt plus one per policy entry: with {5,30} it tries, waits 5 s, tries, waits
			// 30 s, then tries again; a null policy gives a single attempt.
			for (int i = 0; i <= retryPolicy.length; i++)
			{
				if (i > 0)
				{
					// 第i次重试前等待的秒数
					Thread.sleep(retryPolicy[i - 1] * 1000L);
				}
				try
				{
					X509CRL crl = X509CRL.getInstanceFromURL(url);
					// A CRL from another issuer ends the thread at once, with no retry and nothing
					// stored.
					if (!m_context.isCRLIssuedByLegalCA(crl, m_context.getCaCert()))
					{
						log.warn("(" + m_context.getCaAlias() + ")下载到的CRL不是由指定CA颁发的：" + url);
						return;
					}
					if (m_context.getCrlFilePath() != null)
					{
						FileUtils.saveBytesToFile(crl.getEncoded(), m_context.getCrlFilePath());
					}
					m_context.setX509CRL(crl);
					log.info("(" + m_context.getCaAlias() + ")下载CRL成功：" + url);
					return;
				} catch (Exception e)
				{
					log.warn("(" + m_context.getCaAlias() + ")下载CRL失败：" + url + "，" + e.getMessage());
				}
			}
		} catch (InterruptedException e)
		{
			log.warn("(" + m_context.getCaAlias() + ")下载CRL被中断");
		} finally
		{
			m_context.setDownloaded();
		}
	}
}
