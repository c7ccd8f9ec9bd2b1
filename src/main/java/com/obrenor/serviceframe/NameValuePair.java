/*
 * Holds one named byte-array value and its wire encoding: a 2-byte name length, the name bytes,
 * then the value length and the value bytes. The value length takes 2 bytes in version 1 and 4
 * bytes in versions 2 and 3, so getSize, serialize and getInstance all branch on the version field
 * and throw for any other version. A new pair starts at version 0, so its version must be set
 * before getSize or serialize is called, as DataPacket does before writing. The static byte
 * helpers and the blocking read are shared with DataPacket.
 */
package com.obrenor.serviceframe;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Description: 外不封装数据的原型。</p>
 * 带名称的数据对象，等同与<code>String,String</code>对象。<br/>
 * 外部使用<pre>{@code
 * NameValuePair nvp=new NameValuePair("Name","value");
 * System.out.println(nvp.toString());}
 * </pre>
 * 功能还负责序列化。
 */
public class NameValuePair {
    /**
     * 版本信息
     */
    private int version = 0;
    /**
     * 数据名程
     */
    private String m_strName;
    /**
     * 数据值
     */
    private byte[] m_value;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Writes the low 16 bits of n big-endian into ab[0..1] and drops the rest; for example,
     * 0x12345 becomes {0x23, 0x45}.
     */
    static void short2bytes(int n, byte[] ab) {
        ab[1] = (byte) (0x000000ff & n);
        ab[0] = (byte) ((0x0000ff00 & n) >> 8);
    }

    static void int2bytes(int n, byte[] ab) {
        ab[3] = (byte) (0x000000ff & n);
        ab[2] = (byte) ((0x0000ff00 & n) >> 8);
        ab[1] = (byte) ((0x00ff0000 & n) >> 16);
        ab[0] = (byte) ((0xff000000 & n) >> 24);
    }

    /**
     * 只有两个字节范围的，转成一个short,高位在前
     *
     * @param b
     * @return
     */
    static short bytes2short(byte[] b) {
        int s = 0;


        // Joins the two bytes high byte first, and the cast keeps the sign, so {0xFF, 0xFE} gives
        // -2; callers mask with 0xffff to get 65534.
        s = ((b[0] & 0xff) << 8 | (b[1] & 0xff));

        return (short) s;
    }

    static int bytes2int(byte[] b) {
        int s = 0;
        s = ((b[0] & 0xff) << 8 | (b[1] & 0xff)) << 8 | (b[2] & 0xff);
        s = s << 8 | (b[3] & 0xff);
        return s;
    }

    /**
     * 构造此对象
     */
    public NameValuePair(String strName, byte[] value) {
        // Only the setters reject null; the constructors store their arguments as given.
        m_strName = strName;
        m_value = value;
    }

    public NameValuePair(String strName, String value) {
        // The string is encoded with the platform default charset, the same one used for the name
        // during serialization.
        this(strName, value.getBytes());
    }

    /**
     * 此处拷贝的是引用
     *
     * @param nvp
     */
    public NameValuePair(NameValuePair nvp) {
        this(nvp.m_strName, nvp.m_value);
    }

    /**
     * 获取数据名称
     *
     * @return
     */
    public String getName() {
        return m_strName;
    }

    public void setName(String strName) {
        if (strName == null) {
            throw new IllegalArgumentException();
        }
        m_strName = strName;
    }


    /**
     * 返回数据
     *
     * @return
     */
    public byte[] getValue() {
        return m_value;
    }


    public void setValue(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        m_value = value;
    }

    /**
     * 计算当前数据对象序列化所占的字节数
     *
     * @return
     * @throws IOException
     */
    int getSize() throws IOException {
        int n = 0;
        if (version == 1) {
            // The name is measured in default-charset bytes, as serialize writes it; for example,
            // name "ab" with a 3-byte value gives 2 + 2 + 2 + 3 = 9 in version 1, and 2 + 2 + 4 +
            // 3 = 11 in versions 2 and 3.
            n = 2 + m_strName.getBytes().length + 2 + m_value.length;
        } else if (version == 2
                || version == 3) {
            n = 2 + m_strName.getBytes().length + 4 + m_value.length;
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");

        }

        if (n > Integer.MAX_VALUE) {
            throw new IllegalStateException();
        }
        return n;
    }

    /**
     * 设置此对象，目的在于当内容与字符串形式表达时
     *
     * @param strValue
     */
    public void setValue(String strValue) {
        if (strValue == null) {
            throw new IllegalArgumentException();
        }
        setValue(strValue.getBytes());

    }

    @Override
    public String toString() {
        // Values above 5242880 bytes (5 MiB) are shown by a placeholder instead of being decoded
        // into the string.
        if ( m_value.length > 5242880) {
            return m_strName + "\t" + "大字段";
        } else {
            return m_strName + "\t" + new String(m_value);
        }

    }

    /**
     * 按版本序列化：版本1的值长度占2字节，版本2和3的值长度占4字节。
     *
     * @param os
     * @return
     * @throws IOException
     */
    int serialize(OutputStream os) throws IOException {
        byte[] ab = new byte[2];
        byte[] ab4 = new byte[4];

        // The name is encoded once, so its length field and the bytes written agree.
        byte[] nameBytes = m_strName.getBytes();
        short2bytes(nameBytes.length, ab);

        //写入数据名称
        os.write(ab);
        os.write(nameBytes);

        if (version == 1) {
            //写入版本一的数据长度
            short2bytes(m_value.length, ab);
            os.write(ab);

            //写入版本一的数据值
            os.write(m_value);
            // The returned count equals what getSize computes for the same version.
            return 2 + nameBytes.length + 2 + m_value.length;
        } else if (version == 2
                || version == 3) {
            //写入版本二的数据长度
            int2bytes(m_value.length, ab4);
            os.write(ab4);

            //写入版本二的数据值
            os.write(m_value);
            return 2 + nameBytes.length + 4 + m_value.length;
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }
    }


    static void read(InputStream is, byte[] out, int off, int nLen) throws IOException, EOFException {
        int nRtn = -1;
        // A zero or negative length reads nothing.
        if (nLen <= 0) {
            return;
        }
        do {
            // InputStream.read may return fewer bytes than asked, so the loop advances off and
            // keeps reading until nLen bytes have arrived, blocking while no data is available;
            // end of stream partway through raises EOFException.
            nRtn = is.read(out, off, nLen);
            if (nRtn == -1) {
                throw new EOFException();
            }
            off += nRtn;
            nLen -= nRtn;

        } while (nLen > 0);

    }

    /**
     * 按声明长度分块读取数据，内存随实际收到的数据增长
     */
    private static byte[] readBytes(InputStream is, int nLen) throws IOException, EOFException {
        // The 4-byte lengths of versions 2 and 3 are signed, so a first byte of 0x80 or more
        // arrives here as a negative value and is rejected.
        if (nLen < 0) {
            throw new IOException("数据长度无效，Length=[" + nLen + "]。");
        }
        // Buffers at most 8192 bytes at a time, so a large declared length costs memory only as
        // data actually arrives; for example, 20000 is read as 8192, 8192 and 3616 bytes. A length
        // of 0 skips the loop and yields an empty array.
        int nChunk = Math.min(nLen, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(nChunk);
        byte[] buf = new byte[nChunk];
        int remaining = nLen;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            read(is, buf, 0, n);
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    static NameValuePair getInstance(InputStream is, int version) throws IOException, EOFException {
        byte[] ab = new byte[2];
        read(is, ab, 0, 2);
        // The name length is unsigned 16-bit, so it ranges over 0..65535.
        int n = bytes2short(ab) & 0xffff;
        byte[] nameBytes = readBytes(is, n);

        if (version == 1) {
            read(is, ab, 0, 2);
            n = bytes2short(ab) & 0xffff;
        } else if (version == 2
                || version == 3) {
            byte[] ab4 = new byte[4];
            read(is, ab4, 0, 4);
            n = bytes2int(ab4);
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }
        byte[] valueBytes = readBytes(is, n);//get raw data and rebuild it;


        // The pair keeps the version it was read with, so it serializes again in the same format.
        NameValuePair nvp = new NameValuePair(new String(nameBytes), valueBytes);
        nvp.setVersion(version);
        return nvp;
    }
}
