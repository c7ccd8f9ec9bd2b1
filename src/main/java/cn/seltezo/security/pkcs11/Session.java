package cn.seltezo.security.pkcs11;

/**
 * An open session on a Token.
 */
final class Session {

	/**
	 * equals is not overridden, so the pool matches Sessions by identity, not by id.
	 */
	private final long id;

	Session(long id) {
		this.id = id;
	}

	long id() {
		return id;
	}

	public String toString() {
		return "Session[" + id + "]";
	}
}
