/*
 * Lets a type write its own encoding into a given output stream.
 */
package com.obrenor.security.util;

import java.io.IOException;
import java.io.OutputStream;

//简单接口，目的只有一个，把编码写入流。
public interface DerEncoder {
    void derEncode (OutputStream p_os) throws IOException;
}
