/*
 * Extends the client provider with user ID and key ID lookup, key presence and initialization
 * checks, and password checking, none of which declare exceptions.
 */
package com.dornemex.eas.base.security.provider.client;

import com.dornemex.eas.base.security.provider.PKIException.IPKIClientExtProvider;

import java.awt.Window;

public abstract interface IPKIClientExt2Provider extends IPKIClientExtProvider
{
	public abstract byte[] getUserID();
  public abstract boolean checkUsbKeyInited(Window owner);

  public abstract String GetKeyID();

  public abstract boolean isUsbKeyExistent();

  public abstract boolean checkPasswd(byte[] password);
}
