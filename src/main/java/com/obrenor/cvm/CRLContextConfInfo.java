/*
 * Holds one CA's CRL settings exactly as passed to the constructor. There are no setters and no
 * checks. getRetryPolicy hands out the stored array itself, so changes made to that array are seen
 * by this object too.
 */
package com.obrenor.cvm;

/**
 * 一个CA的CRL上下文配置信息（来自cvm.xml）
 */
public class CRLContextConfInfo
{
	private String m_CAFilePath;

	private String m_CRLFilePath;

	private String m_CRLUrl;

	private int[] m_RetryPolicy;

	private boolean m_NotCheckCRL;

	private String m_AccountHash;

	private boolean m_TimingDownload;

	public CRLContextConfInfo(String cAFilePath, String cRLFilePath, String cRLUrl, int[] retryPolicy,
			boolean notCheckCRL, String accountHash, boolean timingDownload)
	{
		this.m_CAFilePath = cAFilePath;
		this.m_CRLFilePath = cRLFilePath;
		this.m_CRLUrl = cRLUrl;
		this.m_RetryPolicy = retryPolicy;
		this.m_NotCheckCRL = notCheckCRL;
		this.m_AccountHash = accountHash;
		this.m_TimingDownload = timingDownload;
	}

	public String getCAFilePath()
	{
		return m_CAFilePath;
	}

	public String getCRLFilePath()
	{
		return m_CRLFilePath;
	}

	public String getCRLUrl()
	{
		return m_CRLUrl;
	}

	public int[] getRetryPolicy()
	{
		return m_RetryPolicy;
	}

	public boolean isNotCheckCRL()
	{
		return m_NotCheckCRL;
	}

	public String getAccountHash()
	{
		return m_AccountHash;
	}

	public boolean isTimingDownload()
	{
		return m_TimingDownload;
	}
}
