/*
 * Holds one CRLContext per configured CA, keyed by the CA certificate's subject DN, and checks
 * certificates against them. config builds a new table from cvm.xml and only then replaces the old
 * one, so an error while parsing or loading leaves the previous configuration in place.
 * verifyCertificate looks up the certificate's issuer DN in that table and returns 0 or one of the
 * codes below.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;
import com.obrenor.cert.X509Certificate;

import java.io.File;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 证书验证模块（CVM）：按cvm.xml配置的CA及其CRL验证证书。
 * <p>
 * cvm.xml格式（文件路径相对于cvm.xml所在目录）：
 * 
 * <pre>
 * &lt;CVM&gt;
 *   &lt;CA&gt;
 *     &lt;CACertFile&gt;ca.cer&lt;/CACertFile&gt;
 *     &lt;CRLFile&gt;ca.crl&lt;/CRLFile&gt;
 *     &lt;CRLUrl&gt;http://...&lt;/CRLUrl&gt;              可选，缺省时用用户证书中的CRL地址
 *     &lt;RetryPolicy&gt;5,30&lt;/RetryPolicy&gt;             下载失败后每次重试前等待的秒数
 *     &lt;NotCheckCRL&gt;false&lt;/NotCheckCRL&gt;
 *     &lt;AccountHash&gt;&lt;/AccountHash&gt;               可选，RA账户证书的HASH值
 *     &lt;TimingDownload&gt;false&lt;/TimingDownload&gt;
 *   &lt;/CA&gt;
 * &lt;/CVM&gt;
 * </pre>
 */
public class CVM
{
	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	public static final int EXPIRED = 1;

	public static final int REVOKED = 2;

	/**
	 * Equals EXPIRED plus REVOKED; it is the code returned when both hold.
	 */
	public static final int REVOKED_AND_EXPIRED = 3;

	public static final int UNKNOWN_ISSUER = 4;

	public static final int ILLEGAL_ISSUER = 5;

	public static final int CRL_UNAVAILABLE = 6;

	public static final int INIT_ERROR = 7;

	public static final int ACCOUNT_MISMATCH = 8;

	/**
	 * CA主题 -> CRLContext
	 */
	private static Hashtable<String, CRLContext> m_contexts = new Hashtable<String, CRLContext>();

	/**
	 * 读取cvm.xml，为每个CA建立CRL上下文
	 */
	public static synchronized void config(String path) throws Exception
	{
		// Directory of cvm.xml; the CA certificate and CRL file names are resolved against it.
		File dir = new File(path).getAbsoluteFile().getParentFile();
		Document doc = new SAXReader().read(new File(path));
		Hashtable<String, CRLContext> contexts = new Hashtable<String, CRLContext>();
		for (Object o : doc.getRootElement().elements("CA"))
		{
			Element ca = (Element) o;
			String crlUrl = ca.elementTextTrim("CRLUrl");
			String policy = ca.elementTextTrim("RetryPolicy");
			// An empty or absent RetryPolicy gives no retries, and "5,30" gives {5, 30}; a
			// non-number throws NumberFormatException out of config.
			String[] waits = policy == null || policy.length() == 0 ? new String[0] : policy.split(",");
			int[] retryPolicy = new int[waits.length];
			for (int i = 0; i < waits.length; i++)
			{
				retryPolicy[i] = Integer.parseInt(waits[i].trim());
			}
			String accountHash = ca.elementTextTrim("AccountHash");
			CRLContextConfInfo confInfo = new CRLContextConfInfo(
					new File(dir, ca.elementTextTrim("CACertFile")).getPath(),
					new File(dir, ca.elementTextTrim("CRLFile")).getPath(),
					crlUrl == null || crlUrl.length() == 0 ? null : crlUrl, retryPolicy,
					Boolean.parseBoolean(ca.elementTextTrim("NotCheckCRL")),
					accountHash == null || accountHash.length() == 0 ? null : accountHash,
					Boolean.parseBoolean(ca.elementTextTrim("TimingDownload")));
			CRLContext context = new CRLContext(confInfo);
			// When two CAs have the same subject DN, only the later one is kept.
			contexts.put(context.getCaCert().getSubjectDNString(), context);
			log.info("CVM加载CA：" + context.getCaAlias());
		}
		m_contexts = contexts;
	}

	public static Hashtable getCRLContexts()
	{
		// The live table, not a copy; config swaps in a new table rather than changing this one.
		return m_contexts;
	}

	/**
	 * 验证证书：颁发者、CA签名、RA账户、有效期及CRL
	 * 
	 * @return 0：证书有效；否则为本类的错误码
	 */
	public static int verifyCertificate(java.security.cert.X509Certificate certificate)
	{
		// No CA is loaded, as before a successful config or after one with no CA element.
		if (m_contexts.isEmpty())
		{
			return INIT_ERROR;
		}
		X509Certificate cert;
		try
		{
			cert = X509Certificate.getInstance(certificate);
		} catch (Exception e)
		{
			log.error("证书解析失败：" + e.getMessage());
			// A certificate that cannot be parsed reports ILLEGAL_ISSUER.
			return ILLEGAL_ISSUER;
		}
		CRLContext context = m_contexts.get(cert.getIssuerDNString());
		if (context == null)
		{
			return UNKNOWN_ISSUER;
		}
		if (!cert.verify(context.getCaCert()))
		{
			return ILLEGAL_ISSUER;
		}
		if (context.getAccountHash() != null && !context.getAccountHash().equals(cert.getAccountHash()))
		{
			return ACCOUNT_MISMATCH;
		}
		// Expiry is recorded but not returned yet, so a certificate that is both expired and
		// revoked can report REVOKED_AND_EXPIRED.
		boolean expired = !cert.isOnValidPeriod();
		boolean revoked = false;
		if (!context.isNotCheckCRL())
		{
			X509CRL crl = context.getX509CRL(cert.getCRLDistributionPointURL());
			if (crl == null)
			{
				// Without a CRL, expiry still wins: an expired certificate gets EXPIRED, otherwise
				// CRL_UNAVAILABLE.
				return expired ? EXPIRED : CRL_UNAVAILABLE;
			}
			revoked = crl.isRevoked(cert);
		}
		if (revoked)
		{
			return expired ? REVOKED_AND_EXPIRED : REVOKED;
		}
		return expired ? EXPIRED : 0;
	}
}
