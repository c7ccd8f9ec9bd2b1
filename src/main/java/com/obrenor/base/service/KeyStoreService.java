/*
 * Loads one PKCS12 or JKS key store from a file into the shared ks field, then answers
 * certificate, private-key and alias lookups against it. A null or empty id picks the first alias
 * in the store that holds a key entry. Either the five-argument constructor or initPFX/initJKS
 * must run before any lookup, since each lookup reads ks directly. Separately,
 * getEncryCertificateList reads X.509 certificates from the .cer and .crt files of a directory and
 * does not touch ks.
 */
package com.obrenor.base.service;

import cn.seltezo.security.util.CertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * @desc <p>密钥库业务操作类</p>
 */
public class KeyStoreService {
    private final static Logger log = Logger.getLogger(KeyStoreService.class);
    /**
     * Set once by initPFX or initJKS and never replaced; it stays null after the no-argument
     * constructor until one of them succeeds.
     */
    private KeyStore ks;

    public KeyStoreService() {
    }

    /**
     * Only filePath, certType and storePass are read here. Any certType other than PKCS12 or JKS
     * (case ignored) fails at once, and a null certType throws a NullPointerException at the
     * comparison.
     */
    public KeyStoreService(String filePath, String certType, String alias,
                           String storePass, String keyPass) {
        log.info(">>KeyStoreService()");
        log.info("certType[" + certType + "]");
        if (certType.equalsIgnoreCase("PKCS12"))//PFX格式密钥文件
        {
            initPFX(filePath, storePass);
        } else if (certType.equalsIgnoreCase("JKS"))//JKS密钥库
        {
            initJKS(filePath, storePass);
        }else{
        	throw new RuntimeException("initialize Keystore error");
        }
    }

    /**
     * @desc <p>初始化PFX证书</p>
     *
     */
    public void initPFX(String filePath, String storePass) {

        log.info(">>initPFX()");
        InputStream in = null;
        try {
            // A second call on an already loaded instance skips loading and returns normally, so
            // it cannot switch the store to another file.
            if (ks == null) {
                in = new FileInputStream(filePath);
                KeyStore store = KeyStore.getInstance("PKCS12");
                // If loading throws, the error is logged, ks stays null and the RuntimeException
                // below signals the failure; storePass must be non-null.
                store.load(in, storePass.toCharArray());
                ks = store;
            }
        } catch (KeyStoreException e) {
            log.error(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        } catch (CertificateException e) {
            log.error(e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Turns every logged load failure into one unchecked exception, so callers see success or
        // a RuntimeException and never a null store.
        if (ks == null) {
            throw new RuntimeException("initialize Keystore error");
        }
    }

    /**
     * @desc <p>初始化JKS密钥库</p>
     */
    public void initJKS(String filePath, String storePass) {
        log.info(">>initJKS()");
        InputStream in = null;
        try {
            // Same single-load rule as initPFX: once ks is set, later calls do nothing, even for a
            // different path or type.
            if (ks == null) {
                in = new FileInputStream(filePath);
                KeyStore store = KeyStore.getInstance("JKS");
                store.load(in, storePass.toCharArray());
                ks = store;
            }
        } catch (KeyStoreException e) {
            log.error(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        } catch (CertificateException e) {
            log.error(e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (ks == null) {
            throw new RuntimeException("initialize Keystore error");
        }
    }

    /**
     * @param id 证书id
     * @return 用户证书
     * @throws KeyStoreException
     * @desc <p>获取证书</p>
     */
    public X509Certificate getCertificate(String id) throws KeyStoreException {
        log.info(">>getCertificate(" + id + ")");
        // For example, with aliases "ca" (certificate only) and "user" (key entry), a null or
        // empty id returns the certificate of "user". Enumeration order follows the key store's
        // own ordering.
        if (id == null || id.equalsIgnoreCase("")) {
            Enumeration<String> enums = this.ks.aliases();
            String alias;
            while (enums.hasMoreElements()) {
                alias = enums.nextElement();
                // 密钥项
                if (this.ks.isKeyEntry(alias)) {
                    // The cast fails with a ClassCastException if the entry holds a non-X.509
                    // certificate; a null result passes through the cast.
                    return (X509Certificate) this.ks.getCertificate(alias);
                }
            }
        } else {
            return (X509Certificate) this.ks.getCertificate(id);
        }
        // Reached only when the id is null or empty and no alias holds a key entry; it retries
        // with the same id instead of returning an entry.
        return (X509Certificate) this.ks.getCertificate(id);
    }

    /**
     * @param id      证书id
     * @param keypass 秘密
     * @return 证书私钥
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public PrivateKey getPrivateKey(String id, String keypass) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        log.info(">>getPrivateKey(" + id + ")");
        // Uses the same first-key-entry selection as getCertificate, so with an empty id both
        // methods resolve the same alias. The keypass must be non-null, and a wrong one surfaces
        // as UnrecoverableKeyException from getKey.
        if (id == null || id.equalsIgnoreCase("")) {
            Enumeration<String> enums = this.ks.aliases();
            String alias;
            while (enums.hasMoreElements()) {
                alias = enums.nextElement();
                if (this.ks.isKeyEntry(alias)) {
                    return (PrivateKey) this.ks.getKey(alias, keypass.toCharArray());
                }
            }
        } else {
            return (PrivateKey) this.ks.getKey(id, keypass.toCharArray());
        }
        return (PrivateKey) this.ks.getKey(id, keypass.toCharArray());
    }

    /**
     * 判断密钥库是否包含指定别名
     *
     * @throws KeyStoreException
     */
    public boolean containsId(String id) throws KeyStoreException {
        // When the alias is missing, each stored alias is logged together with its exact equals
        // result to help diagnose near-miss names. The value returned is always that of
        // containsAlias.
        log.info("keystore containsAlias(" + id + ")=[" + this.ks.containsAlias(id) + "]");
        if (!this.ks.containsAlias(id)) {
            for (Enumeration<String> e = this.ks.aliases(); e.hasMoreElements(); ) {
                String s = e.nextElement();
                log.info("alias:[" + s + "]");
                log.info("s.equals(id):" + s.equals(id));
            }
            log.info("containsAlias:" + this.ks.containsAlias(id));
        }
        return this.ks.containsAlias(id);
    }

    /**
     * 获取目录下的加密证书列表
     *
     * @param dir 证书目录
     * @return 证书列表
     * @throws FileNotFoundException
     * @throws CertificateException
     */
    public List<X509Certificate> getEncryCertificateList(String dir) throws FileNotFoundException, CertificateException {
        log.info(">>getEncryCertificateList(" + dir + ")");
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        File cerFilePath = new File(dir);
        // A path that does not exist yields an empty list, not an exception.
        if (cerFilePath.exists()) {
            // Only direct children are read; subdirectories are not searched.
            for (File file : cerFilePath.listFiles()) {
                if (file.isFile()) {
                    // The suffix test is case-sensitive, so a file named "a.CER" is skipped.
                    if (file.getName().endsWith(".cer") || file.getName().endsWith(".crt")) {
                        InputStream in = null;
                        try {
                            in = new FileInputStream(file);
                            X509Certificate cert = (X509Certificate) CertUtil.convertCertificate(in);
                            log.info("EncryCert's Subjetc DN:" + cert.getSubjectDN().getName());
                            log.info(">>>add the EncryCert into the certList");
                            certList.add(cert);
                        } catch (FileNotFoundException e) {
                            log.error(e.getMessage());
                        } catch (CertificateException e) {
                            log.error(e.getMessage());
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return certList;
    }
}
