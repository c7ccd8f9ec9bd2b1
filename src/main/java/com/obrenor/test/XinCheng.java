/*
 * Prints encoding diagnostics to the console: the decoded length of a Base64 blob next to its
 * character count, the UTF-8 hex of four sample company strings, and the hex form of four decoded
 * Base64 values. Nothing is returned or compared; every result is only printed.
 */
package com.obrenor.test;

import com.obrenor.util.Base64;
import com.obrenor.util.DataUtil;

import java.io.UnsupportedEncodingException;

public class XinCheng {
	/**
	 * The declared UnsupportedEncodingException comes from getBytes("utf8"); Java accepts that
	 * alias for UTF-8, which every JVM must support.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		String sign = "MIIGQQYJKoZIhvcNAQcCoIIGMjCCBi4CAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCBE4wggRKMIIDMqADAgECAhQLAwen8rJQZMPu28aNpnz1dcR21zANBgkqhkiG9w0BAQUFADB7MQswCQYDVQQGEwJDTjETMBEGA1UECgwKaVRydXNDaGluYTEcMBoGA1UECwwTQ2hpbmEgVHJ1c3QgTmV0d29yazE5MDcGA1UEAwwwaVRydXNDaGluYSBDbGFzcyAyIEVudGVycHJpc2UgU3Vic2NyaWJlciBDQSAtIEczMB4XDTE0MTIwOTAzMzkwNloXDTE5MTIwODAzMzkwNlowgbwxKDAmBgkqhkiG9w0BCQEWGW5pdV9zaGVuZ3dlaUBpdHJ1cy5jb20uY24xEzARBgNVBAsMClVJRDpTaWduZXIxGjAYBgNVBAMMEUxpY2Vuc2VTaWduZXJDZXJ0MSQwIgYDVQQLDBvmiJjnlaXlkIjkvZzkuovkuJrpg6jmtYvor5UxOTA3BgNVBAoMMOWMl+S6rOWkqeWogeivmuS/oeeUteWtkOWVhuWKoeacjeWKoeaciemZkOWFrOWPuDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJQj3ye1IniIznhWGlaAWLyH3n0Kqk5SfjuU8dJFtjopAUblP8FERJfCSYqLVLxfQByqZO8okysCsiq3AEHGMhqei7ayW1HQGl/uPh6xYpInRJC24UaocfGSfFqCCeBpRhqg2aXxdniYCX97Fk83E7s79Vhs56+WDKHiZ+bx3wtFdLegY4UlfuDhsiKsHiCfX+rgtCNeuFvnSOHYKUctSLySQzr74fPwEcd0KtonUjEtJN/2+ygcwUGiyIPA5fbwfQpJI41zbM+Qh898ZSCOUuq5c5mtSfdHq+2u87k64ysWLJq/IL17KnMHwZY57moRofr7/cTGgQlJ/S5adWjXIAcCAwEAAaOBgzCBgDAJBgNVHRMEAjAAMAsGA1UdDwQEAwIFoDBmBgNVHR8EXzBdMFugWaBXhlVodHRwOi8vdG9wY2EuaXRydXMuY29tLmNuL3B1YmxpYy9pdHJ1c2NybD9DQT0yQzFEOTcyODhERTE0Rjg1QzY2NDA2OThGQjI0NzM5QUY0N0RGRDFBMA0GCSqGSIb3DQEBBQUAA4IBAQBAZp6W2/oudTuAiHKAynzJw0Mj+xdy4/5jxgxYhQNrZsm0HgaF9SAqd11g/rJcgc3xYJZuQxMjO6ui/PoUgi7+kxr41PcOHeks3eW9eYeu7GC3K3GE6HQOvlctu8S+4cksNtCTSeMG14NbQ2EFpayJMrmCmYEvWZBJO3U/OZ8uAi5Xk5w7F+KN5qc+HGqYK5wl08NTlWoAeYFl0+cyiOQ6DV2X8t3mkd0OybA4l367WcNk+5LdcrMY/tKcdSC6b2VuKOfo/cXJlfZf7SMSPqc8BtgzxF4bFQphZHxgRvbkEETY/L3/Vumb+1S0Bqi+sLFF8AF5K0EdhUbGkhthHVNwMYIBuzCCAbcCAQEwgZMwezELMAkGA1UEBhMCQ04xEzARBgNVBAoMCmlUcnVzQ2hpbmExHDAaBgNVBAsME0NoaW5hIFRydXN0IE5ldHdvcmsxOTA3BgNVBAMMMGlUcnVzQ2hpbmEgQ2xhc3MgMiBFbnRlcnByaXNlIFN1YnNjcmliZXIgQ0EgLSBHMwIUCwMHp/KyUGTD7tvGjaZ89XXEdtcwCQYFKw4DAhoFADANBgkqhkiG9w0BAQEFAASCAQAhsz6oNznFv6fJ6jreeg/YP0nW5MIfqrmKKzHhEZFLPQxnuws82s592qSiZuMhXVlachpsiQH+LedRm25+PJWxA8z5pUko8cnib0/VnU1+l0TUDforZlBOqlPN9+p0K7XelmRVNdrcA6tUU8cMrKuKYWnN9ycEQ7VLsNqsdwxthxGR0h762lYG94WdpHW26AHIpMaCrG7c+xtujOHDkf31M4XRUjWCpVLrKJ1n9u2smT6ikcaChSDxhPbv4+gzZGBfYacAIDEn5+W/YUIIIdAg+sItAiIOGtEvatyzfanZnBtTzqBmuI5S1G+9c8ouwiQ5BlMSmG0JU6WfseSW4zmy";
		// Compares decoded byte length with encoded character count; Base64 maps 4 characters to 3
		// bytes.
		System.out.println(Base64.decode(sign).length);
		// getBytes uses the platform default charset, but Base64 text is ASCII, so in any
		// ASCII-compatible charset this equals the character count. For example, "AAAA" is 4
		// characters and decodes to 3 bytes, while "AA==" is also 4 characters but decodes to 1
		// byte, because each '=' drops a byte.
		System.out.println(sign.getBytes().length);
		
		
		String str1 = "示例一号有限公司00000000000000000000000000";
		// In UTF-8 each Chinese character takes three bytes and each ASCII '0' takes one byte,
		// printed as 30. The two-character prefix 示例 alone therefore gives six bytes, or twelve
		// hex digits.
		System.out.println(DataUtil.transformByteArrayToHexString(str1.getBytes("utf8")));

		// All four strings have an eight-character prefix and differ only in how many zeros
		// follow, so each extra zero adds two hex digits to the output.
		String str2 = "示例二号有限公司00000000000000000000";
		System.out.println(DataUtil.transformByteArrayToHexString(str2.getBytes("utf8")));
		
		String str3= "示例三号有限公司0000000000000000000000";
		System.out.println(DataUtil.transformByteArrayToHexString(str3.getBytes("utf8")));
		
		String str4= "示例四号有限公司000000000000000000";
		System.out.println(DataUtil.transformByteArrayToHexString(str4.getBytes("utf8")));
		
		// Each padded value is decoded before hex printing. A string of 4k characters ending in
		// "==" yields 3k−2 bytes; for example, 344 characters give 256 bytes, which print as 512
		// hex digits.
		String sign1 = "OVVkDpa4tTurydDSoIYyfpKLBa/Clz0/4u3+4lIXpn/3wPiBkZomOKkYy1o/cC5JN9BUYLX0nhQCuyYy2XeqRmGgHf3bZxu2ZEktrPO/kj/vozcbzf6If7MdbBv5dwdxTXuPrCefBdP8Edb6uyz2P+LqV5ky2byhGvoVVBhywONFXmyAbDMe4va1SxMng6I31VKOhKrGSENCrOZhzbh3ZJoTPdaZT5P4b9g+Qb8XoP3qxywhPAoSP6kH+LEVhRJ4zpxsl08VpEoH7/ZkpV+gigK+PvSmo3TARSEvemtoYSm7S6d9CHfO0fU2moPQM74RbmcGglazRWslewg6pBss5A==";
		System.out.println(DataUtil.transformByteArrayToHexString(Base64.decode(sign1)));
		

		String sign2 = "gEclEMj1FZ6t+huhLguae7y1d6j0Obq9EhyIiMz1E4yGI6XRqgDur7wUpD+u6ZHS607IvZue33s0DXt0hvNWmMeNW00of7aP/s+aVe8+ulKT7mQlkS5Hu34aH5y03oH3SIB5tOuaK8zJI3QRzye+Old1nM4IT9dOPYFxbeDX3Ok6ttE8yFVrxbnjHv0w48Ox9LbumiEtwfD/x1mX9FO2h/bGZ0iNogSPdK468Yiv6j09j/ai49ADzTEw/dOLW1IoyCQQiA1KRed57djQVljtLbh2YCnn68TDo1tD+f1Eg0Pzx7BRKA6aTH+UcO54uPxhL6+Yby7JI0ukIOkexLcKnQ==";
		System.out.println(DataUtil.transformByteArrayToHexString(Base64.decode(sign2)));
				
		
		String sign3 = "tl3jNsfmeuXB9SXONunvVJcE23aHU1PTah1o6x1oYILot/qtko8fdD8Qu02Fe8kL/VZytZHa0baVA4uZz0RgtShR9wketzlE9wP4c3kLWpEygqhqS6AvmWjt++SPWRdwjQfMsMXzEBZYQDdIdACmlbQWwC/IO41dxemfmOvhOq46WDyfA+pD/FfZJ9oO+vnRID4Z6su8bCYJK/EiG5KkrIp16zW1xbAa4OQCg2PBAWI915wrErmiBTK7xNYwph5DA5HF4hkwH3o7H3fyNtimpC433SddPLUUjxpgZr0mJwtpuyMChOttXDgtdt63zykAmjlyzBWVZuGkf9NZRENbNQ==";
		System.out.println(DataUtil.transformByteArrayToHexString(Base64.decode(sign3)));
		
		String sign4 = "ctjJ20wjhFXi2VMaCAfqHksivlOdChTbazepqit+bF6b1tZ4OWNGOq20dsaGFkeerB849IThSDhcaFWZ++sBsI1bjaDS5DOxBIgIK7LW8JU25oqNbET634JmCq6c0/S07QtICIw3coQ0P7c1w6pQy9uZ2OB+/cIkJl/b0EWH5YCbAM2YDTMGj9jPH6tTsBrhrVZ/krKiPRWRzdPko7poU8GRjLKPvEtvcJnwGUqbt1L6efAgT+vlo8wKZJmAPqR2W/EOV6j4KDUnAgA3H9piaxJ01dyuH4ogcwhWCs+3d+50x7J2OPJz4aST0fj3lkkbs/RjJkgGyxD8LQ1/QrmOCA==";
		// Same decode-and-print as the values above; the hex output is always twice the decoded
		// byte count.
		System.out.println(DataUtil.transformByteArrayToHexString(Base64.decode(sign4)));
	}
}
