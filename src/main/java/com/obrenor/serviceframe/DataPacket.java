/*
 * Frames a status code and a list of name/value pairs into a length-prefixed binary packet, and
 * reads such packets back from a stream. serialize writes a 4-byte big-endian length, then a
 * version byte for version 3 only, which is flagged by the top bit of the length. After that come
 * the 2-byte status, the 2-byte pair count and each pair, with NameValuePair encoding each pair
 * and supplying the shared byte helpers. getInstance reverses this, choosing the version from the
 * flag bit and the forceV2 argument before it reads the pairs. The version is held by the
 * NVRepository, and serialize copies it onto every pair so each pair uses the matching length
 * width.
 */
package com.obrenor.serviceframe;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>封装业务数据</p>
 * 可通过{@link #getInstance(InputStream, boolean)}从流中读取。<br/>
 * 与{@link NameValuePair}和{@link NVRepository}打交道获取数据。<br/>
 * <p/>
 * 对象内数据结构：<br/>
 * <table border="1" width="100%">
 * <tr align="center"><td>2字节</td><td>2字节</td><td>N字节</td><td>..</td><td>2字节</td></tr>
 * <tr align="center"><td>状态编码</td><td>有效数据对个数</td><td colspan="3"></td></tr>
 * <tr align="center"><td>第一个有效数据的名称长度</td><td>第一个有效数据的名称字符串</td><td>第一个有效数据的值长度</td><td>第一个数据的有效值</td><td></td></tr>
 * <tr align="center"><td>第二个有效数据的名称长度</td><td>第二个有效数据的名称字符串</td><td>第二个有效数据的值长度</td><td>第二个数据的有效值</td><td></td></tr>
 * <tr align="center"><td>...</td><td>...</td><td>...</td><td>......</td><td></td></tr>
 * <tr align="center"><td>第N个有效数据的名称长度</td><td>第N个有效数据的名称字符串</td><td>第N个有效数据的值长度</td><td>第N个数据的有效值</td><td></td></tr>
 * </table>
 * <br/>
 */
public class DataPacket {
    /**状态信息成员*/
    private int m_status = 0;
    /**内部有效数据成员*/
    private NVRepository m_anvp;

    /**
     * 返回协议版本
     *
     * @return
     */
    public int getVersion() {
        return m_anvp.getVersion();
    }

    public void setVersion(int version) {
        this.m_anvp.setVersion(version);
    }

    /**
     * Writes n big-endian into ab[0..3], so ab needs at least four bytes; for example, 0x01020304
     * gives {1, 2, 3, 4}.
     */
    static void int2bytes(int n, byte[] ab) {
        ab[3] = (byte) (0x000000ff & n);
        ab[2] = (byte) ((0x0000ff00 & n) >> 8);
        ab[1] = (byte) ((0x00ff0000 & n) >> 16);
        ab[0] = (byte) ((0xff000000 & n) >> 24);
    }


    /**
     * 字节转无符号8位
     * byte->int
     *
     * @param b
     * @return
     */
    static int byte2int(byte b) {
        // Maps a signed byte to 0..255: -1 becomes 256 + -1 = 255, while 0..127 pass through
        // unchanged.
        if (b >= 0) {
            return b;
        }
        return 256 + b;
    }


    /**
     * Rebuilds a big-endian int from b[0..3], the inverse of int2bytes; a first byte of 0x80 or
     * more yields a negative value.
     */
    static int bytes2int(byte[] b) {
        int s = 0;
        s = ((b[0] & 0xff) << 8 | (b[1] & 0xff)) << 8 | (b[2] & 0xff);
        s = s << 8 | (b[3] & 0xff);
        return s;
    }

    /**
     * 初始化一个指定版本的实例
     * <ul>
     * <li>支持的协议版本为1、2、3</li>
     * </ul>
     *
     * @param version 版本信息
     */
    public DataPacket(int version) {
        // The version is stored without a check; serialize and getLength reject anything other
        // than 1, 2 or 3.
        m_anvp = new NVRepository(version);
    }

    /**
     * 设置状态码
     *
     * @param s
     */
    public void setStatus(int s) {
        m_status = s;
    }

    /**
     * 返回状态码
     *
     * @return
     */
    public int getStatus() {
        return m_status;
    }

    public NVRepository getNVRepository() {
        return m_anvp;
    }

    /**
     * 替换内部数据集合
     * @param m_anvp
     */
    public void setNVRepository(NVRepository m_anvp) {
        // The version lives in the repository, so replacing the repository also replaces the
        // packet's version.
        this.m_anvp = m_anvp;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        // The status prints in upper-case hex, so 0x1A prints as 1A; one line per pair follows.
        sb.append("Status: " + Integer.toHexString(m_status).toUpperCase() + "\n");
        int iLimit = m_anvp.size();
        if (iLimit > 0) {
            for (int i = 0; i < iLimit; ++i) {
                sb.append(m_anvp.elementAt(i).toString() + "\n");
            }
        }
        return sb.toString();
    }

    /**
     * 对象序列化至流里面。
     * 序列化过程没有<code>close</code>流。
     * @param os
     * @return 实际写到流里面的字节数，在网络中则是服务器节点实际发送的字节数
     * @throws IOException 写流过程中抛出的IOException，有此异常则需要序列化
     */
    public int serialize(OutputStream os) throws IOException {
        //数据包长度限制在2G以内
        int nTotal = 4 + m_anvp.getSize();
        if (nTotal > Integer.MAX_VALUE) {
            throw new IllegalStateException();
        }
        // A reused scratch buffer that takes the 4-byte length here and later the 2-byte status
        // and count fields.
        byte[] ab = new byte[4];//算法层面使用

        int version = getVersion();
        if (version == 1
                || version == 2) {
            int2bytes(nTotal, ab);
        } else if (getVersion() == 3) {
            // Version 3 counts the extra version byte written after the length, and the top bit of
            // the first length byte marks a version-3 header; for example, a count of 14 becomes
            // 15 and is sent as 0x80 0x00 0x00 0x0F followed by 0x03.
            nTotal++;
            int2bytes(nTotal, ab);
            ab[0] |= 0x80;

        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }

        os.write(ab);
        if (getVersion() == 3) {
            os.write(3);
        }

        //状态码
        NameValuePair.short2bytes(m_status, ab);
        os.write(ab, 0, 2);
        //有效数据个数
        NameValuePair.short2bytes(m_anvp.size(), ab);
        os.write(ab, 0, 2);

        //所有数据区
        int iLast = m_anvp.size();
        for (int i = 0; i < iLast; ++i) {
            NameValuePair nvp = m_anvp.elementAt(i);
            // Each pair is stamped with the packet version before encoding, because its
            // value-length width depends on it; a pair left at version 0 would throw.
            nvp.setVersion(getVersion());
            nvp.serialize(os);
        }
        return nTotal; //doesn't include lst long's space prefixed before
    }

    /**
     * 获取一个实例
     *<p>
     *     当流没有数据，或者数据少于网络规定的包格式时候<code>InputStream.read</code>会阻塞。请根据实际情况设置IO超时时间。
     *</p>
     *<p>
     *     不支持版本VERSION会抛出IOException
     *</p>
     *
     * @param is  流
     * @param forceV2 强制V2接受数据 仅用于处理CGWCA的旧版HTTP请求
     * @return 接受到的数据封装
     * @throws IOException 读的过程异常，客户端主动断开连接
     * @throws java.io.EOFException EOFException extends IOException，客户端在数据包接收完整前异常断开连接，读取数据失败引起
     */
    public static DataPacket getInstance(InputStream is, boolean forceV2) throws IOException, EOFException {
        // Version 0 is only a placeholder until the header is decoded; the 8192-byte buffer holds
        // the fixed-size header fields.
        DataPacket dp = new DataPacket(0);//must change later;
        byte[] ab = new byte[8192];
        //NVP.read有的出异常throws IOException, EOFException {@link NameValuePair.read }

        NameValuePair.read(is, ab, 0, 4);//读取数据包长度
        int nTotal = 0;
        // A clear top bit means a version 1 or 2 header, which look identical on the wire, so
        // forceV2 alone decides which value-length width the pairs are read with.
        if ((ab[0] & 0x80) == 0) {
            //版本1或2
            if (forceV2) {
                //强制为2
                dp.setVersion(2);
            } else {

                dp.setVersion(1);
            }
            //版本信息获取成功
            nTotal = bytes2int(ab);

        } else {
            //版本信息要求是3
            byte[] bVersion = new byte[1];

            // A version-3 header carries one extra byte after the length, and any value other than
            // 3 there is rejected.
            NameValuePair.read(is, bVersion, 0, 1);
            int version = byte2int(bVersion[0]);
            if (version == 3) {
                dp.setVersion(version);
            } else {
                //版本信息获取成功，但不支持
                throw new IOException("不支持的协议版本，Version=[" + version + "]。");
            }

            // The flag bit has to be cleared before decoding, or the length would come out
            // negative.
            ab[0] &= 0x7f;
            nTotal = bytes2int(ab);//读数据，并拿到长度

        }


        //1级，接受固定的长度
        if (nTotal > Integer.MAX_VALUE) {
            throw new IOException("接受数据包长度超过2G限制，Length=[" + nTotal + "]。");
        }
        // The length must at least cover the 2-byte status; beyond these checks it only sizes the
        // buffer, since each pair is read by its own length fields.
        if (nTotal < 2) {
            throw new IOException("数据包长度无效，Length=[" + nTotal + "]。");
        }
        // After shrinking to nTotal bytes, the buffer still fits the two 2-byte reads below,
        // because nTotal is at least 2.
        if (ab.length > nTotal) {
            ab = null;
            ab = new byte[nTotal];
        }

        NameValuePair.read(is, ab, 0, 2);
        // The status keeps the sign of the 16-bit value, so 0xFFFF arrives as -1, whereas the pair
        // count below is masked to 0..65535.
        dp.m_status = NameValuePair.bytes2short(ab);
        NameValuePair.read(is, ab, 0, 2);


        int nvl = NameValuePair.bytes2short(ab) & 0xffff;
        //2级，接受nvl对NVP
        for (int i = 0; i < nvl; ++i) {
            // Each pair is decoded with the packet's version, which decides whether its value
            // length takes 2 or 4 bytes.
            NameValuePair nvp = NameValuePair.getInstance(is, dp.getVersion());
            dp.getNVRepository().add(nvp);
        }
        return dp;
    }

    /**
     * 序列化后的字节长度
     *
     * @return
     * @throws IOException
     */
    public int getLength() throws IOException {
        int nTotal = 4 + m_anvp.getSize();
        if (nTotal > Integer.MAX_VALUE) {
            throw new IllegalStateException();
        }

        int version = getVersion();
        if (version == 1
                || version == 2) {
        } else if (getVersion() == 3) {
            nTotal++;

        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }

        // Counts the same bytes that serialize returns, plus the 4-byte length prefix that
        // serialize leaves out; for example, version 3 with a count of 14 gives 15 + 4 = 19.
        return nTotal + 4;
    }

    /**
     * NVR的工具类，获取第一个名称为name的数据，未找到数据返回null。<br/>
     * 主要用作空数据的判断。
     *
     * @param name 判断搜索数据的名字
     * @param dp   带判空的数据包。
     * @return 第一个名称为name的数据，未找到数据返回null
     */
    public static String getValue(String name, DataPacket dp) {
        String value = null;
        NVRepository nvInput = dp.getNVRepository().find(name);
        if (nvInput.size() == 0) {
            return null;
        }
        // Only the first match is used, and its bytes are decoded with the platform default
        // charset; an empty value is reported as null, the same as a missing name.
        value = new String(nvInput.elementAt(0).getValue());
        if (value.length() <= 0) {
            return null;
        }
        return value;
    }

}
