package cn.seltezo.security.pkcs11.jna;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

public class CK_TLS_PRF_PARAMS extends ObrenorStructure {
	public Pointer pSeed;
	public NativeLong ulSeedLen;
	public Pointer pLabel;
	public NativeLong ulLabelLen;
	public Pointer pOutput;
	public NativeLongByReference pulOutputLen;

	/**
	 * None of the arrays may be null, because each length is read straight from it. The seed and
	 * label are copied into native memory; the output array's length is passed as the size of the
	 * output to produce, which the module writes to pOutput and its length to pulOutputLen.
	 */
	public CK_TLS_PRF_PARAMS(byte[] pSeed, byte[] pLabel, byte[] pOutput) {
		this.pSeed = new Memory(Math.max(pSeed.length, 1));
		this.pSeed.write(0, pSeed, 0, pSeed.length);
		this.ulSeedLen = new NativeLong(pSeed.length);
		this.pLabel = new Memory(Math.max(pLabel.length, 1));
		this.pLabel.write(0, pLabel, 0, pLabel.length);
		this.ulLabelLen = new NativeLong(pLabel.length);
		this.pOutput = new Memory(Math.max(pOutput.length, 1));
		this.pOutput.write(0, pOutput, 0, pOutput.length);
		this.pulOutputLen = new NativeLongByReference(new NativeLong(pOutput.length));
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(Constants.INDENT).append("pSeed: ").append(Functions.toHexString(this.pSeed.getByteArray(0, this.ulSeedLen.intValue())))
				.append(Constants.NEWLINE).append(Constants.INDENT).append("ulSeedLen: ").append(this.ulSeedLen)
				.append(Constants.NEWLINE).append(Constants.INDENT).append("pLabel: ")
				.append(Functions.toHexString(this.pLabel.getByteArray(0, this.ulLabelLen.intValue()))).append(Constants.NEWLINE).append(Constants.INDENT)
				.append("ulLabelLen: ").append(this.ulLabelLen).append(Constants.NEWLINE).append(Constants.INDENT)
				.append("pOutput: ").append(Functions.toHexString(this.pOutput.getByteArray(0, this.pulOutputLen.getValue().intValue()))).append(Constants.NEWLINE)
				.append(Constants.INDENT).append("pulOutputLen: ").append(this.pulOutputLen.getValue());
		return buffer.toString();
	}
}
