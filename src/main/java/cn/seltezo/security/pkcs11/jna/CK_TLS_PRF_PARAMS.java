package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.NativeLong;

public class CK_TLS_PRF_PARAMS extends ObrenorStructure {
	public byte[] pSeed;
	public NativeLong ulSeedLen;
	public byte[] pLabel;
	public NativeLong ulLabelLen;
	public byte[] pOutput;
	public NativeLong ulOutputLen;

	/**
	 * None of the arrays may be null, because each length is read straight from it. The output
	 * array's length is passed as the size of the output to produce.
	 */
	public CK_TLS_PRF_PARAMS(byte[] pSeed, byte[] pLabel, byte[] pOutput) {
		this.pSeed = pSeed;
		this.ulSeedLen = new NativeLong(pSeed.length);
		this.pLabel = pLabel;
		this.ulLabelLen = new NativeLong(pLabel.length);
		this.pOutput = pOutput;
		this.ulOutputLen = new NativeLong(pOutput.length);
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(Constants.INDENT).append("pSeed: ").append(Functions.toHexString(this.pSeed))
				.append(Constants.NEWLINE).append(Constants.INDENT).append("ulSeedLen: ").append(this.ulSeedLen)
				.append(Constants.NEWLINE).append(Constants.INDENT).append("pLabel: ")
				.append(Functions.toHexString(this.pLabel)).append(Constants.NEWLINE).append(Constants.INDENT)
				.append("ulLabelLen: ").append(this.ulLabelLen).append(Constants.NEWLINE).append(Constants.INDENT)
				.append("pOutput: ").append(Functions.toHexString(this.pOutput)).append(Constants.NEWLINE)
				.append(Constants.INDENT).append("ulOutputLen: ").append(this.ulOutputLen);
		return buffer.toString();
	}
}
