/*
 * Stand-in for a vendor SM2 USB key: a PKCS#11 module with one slot holding one token with a PIN.
 * It stands for the vendor library a user installs with such a key (no registry serves one).
 *
 * The token holds an SM2 private key and its X.509 certificate, sharing a CKA_ID (the SHA-1 of the
 * uncompressed public point). They are read at C_Initialize from the files named by
 *   SM2TOKEN_KEY   the private key, PKCS#8 DER
 *   SM2TOKEN_CERT  the certificate, DER
 *   SM2TOKEN_PIN   the user PIN
 * The private key is a private object: it is found and used only after C_Login.
 * C_CreateObject imports SM2 public keys (CKA_EC_POINT: 64 bytes x || y) and private keys
 * (CKA_VALUE: the 32-byte scalar); objects with CKA_TOKEN false go when their session closes.
 *
 * The vendor SM2 mechanism (0x80008200, and -2097151999 as the callers also send it) does:
 *   sign     SM3withSM2 over the raw data, user ID "1234567812345678", DER signature
 *   encrypt  output x(32) || y(32) || SM3 hash(32) || ciphertext
 *   decrypt  input in that same layout
 * The crypto is OpenSSL 3's libcrypto. Every other function in the table answers
 * CKR_FUNCTION_NOT_SUPPORTED. No locking: one caller thread at a time.
 */
#include <p11-kit/pkcs11.h>
#include <openssl/asn1.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOT_ID 1
#define CKK_SM2 0x80000004UL
#define CKM_SM2 0x80008200UL
#define CKM_SM2_ALT ((CK_ULONG) -2097151999L)
#define MAX_OBJ 256
#define MAX_SES 64
#define MAX_ATTR 16

struct attr { CK_ATTRIBUTE_TYPE type; CK_ULONG len; unsigned char *val; };
struct obj { int used; CK_SESSION_HANDLE owner; int priv; int nattr; struct attr a[MAX_ATTR]; EVP_PKEY *pk; };
struct ses {
	int used; CK_FLAGS flags;
	CK_ATTRIBUTE *find; CK_ULONG nfind, findpos; int finding;
	int op; CK_OBJECT_HANDLE key; /* op: 0 none, 1 sign, 2 encrypt, 3 decrypt */
};

static int initialized, logged_in;
static char pin[256];
static struct obj objs[MAX_OBJ];
static struct ses sess[MAX_SES];
static CK_FUNCTION_LIST flist;

static void pad(unsigned char *dst, const char *s, size_t n)
{
	memset(dst, ' ', n);
	memcpy(dst, s, strlen(s) < n ? strlen(s) : n);
}

static struct ses *ses_get(CK_SESSION_HANDLE h)
{
	if (!initialized || h < 1 || h > MAX_SES || !sess[h - 1].used)
		return NULL;
	return &sess[h - 1];
}

static void find_free(struct ses *s)
{
	for (CK_ULONG i = 0; s->find && i < s->nfind; i++)
		free(s->find[i].pValue);
	free(s->find);
	s->find = NULL;
	s->nfind = 0;
	s->finding = 0;
}

static struct attr *attr_get(struct obj *o, CK_ATTRIBUTE_TYPE t)
{
	for (int i = 0; i < o->nattr; i++)
		if (o->a[i].type == t)
			return &o->a[i];
	return NULL;
}

static int attr_add(struct obj *o, CK_ATTRIBUTE_TYPE t, const void *v, CK_ULONG len)
{
	if (o->nattr == MAX_ATTR || !(o->a[o->nattr].val = malloc(len ? len : 1)))
		return 0;
	o->a[o->nattr].type = t;
	o->a[o->nattr].len = len;
	memcpy(o->a[o->nattr++].val, v, len);
	return 1;
}

static CK_ULONG attr_ulong(struct obj *o, CK_ATTRIBUTE_TYPE t, CK_ULONG dflt)
{
	struct attr *a = attr_get(o, t);
	CK_ULONG v = dflt;
	if (a && a->len == sizeof(CK_ULONG))
		memcpy(&v, a->val, sizeof v);
	return v;
}

static void obj_free(struct obj *o)
{
	for (int i = 0; i < o->nattr; i++)
		free(o->a[i].val);
	EVP_PKEY_free(o->pk);
	memset(o, 0, sizeof *o);
}

static struct obj *obj_new(CK_OBJECT_HANDLE *h)
{
	for (int i = 0; i < MAX_OBJ; i++)
		if (!objs[i].used) {
			objs[i].used = 1;
			if (h)
				*h = i + 1;
			return &objs[i];
		}
	return NULL;
}

static struct obj *obj_get(CK_OBJECT_HANDLE h)
{
	if (h < 1 || h > MAX_OBJ || !objs[h - 1].used || (objs[h - 1].priv && !logged_in))
		return NULL;
	return &objs[h - 1];
}

/* An SM2 key from the public point (65 bytes, 04 x y) and, for a private key, the scalar d. */
static EVP_PKEY *sm2_key(const BIGNUM *d, const unsigned char *pub)
{
	EVP_PKEY *k = NULL;
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	OSSL_PARAM *p = NULL;
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
	if (b && c && OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0)
			&& OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, 65)
			&& (!d || OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, d))
			&& (p = OSSL_PARAM_BLD_to_param(b)) && EVP_PKEY_fromdata_init(c) > 0)
		EVP_PKEY_fromdata(c, &k, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, p);
	OSSL_PARAM_free(p);
	OSSL_PARAM_BLD_free(b);
	EVP_PKEY_CTX_free(c);
	return k;
}

/* The private key from d; its public point goes to pub (65 bytes). */
static EVP_PKEY *sm2_priv(const BIGNUM *d, unsigned char *pub)
{
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	EC_POINT *q = g ? EC_POINT_new(g) : NULL;
	EVP_PKEY *k = NULL;
	if (q && EC_POINT_mul(g, q, d, NULL, NULL, NULL)
			&& EC_POINT_point2oct(g, q, POINT_CONVERSION_UNCOMPRESSED, pub, 65, NULL) == 65)
		k = sm2_key(d, pub);
	EC_POINT_free(q);
	EC_GROUP_free(g);
	return k;
}

static unsigned char *read_file(const char *name, long *len)
{
	FILE *f = fopen(name, "rb");
	unsigned char *buf = NULL;
	if (f && fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
			&& (buf = malloc(*len)) && fread(buf, 1, *len, f) != (size_t) *len) {
		free(buf);
		buf = NULL;
	}
	if (f)
		fclose(f);
	return buf;
}

/* Loads the token's key and certificate; both share the CKA_ID. */
static CK_RV load_token(void)
{
	const char *kf = getenv("SM2TOKEN_KEY"), *cf = getenv("SM2TOKEN_CERT"), *pf = getenv("SM2TOKEN_PIN");
	unsigned char *der = NULL, *cert = NULL, pub[65], id[20];
	const unsigned char *p;
	long dlen = 0, clen = 0;
	EVP_PKEY *in = NULL;
	BIGNUM *d = NULL;
	CK_ULONG cls, kt = CKK_SM2, ct = CKC_X_509;
	CK_BBOOL t = CK_TRUE;
	struct obj *o;
	CK_RV rv = CKR_GENERAL_ERROR;

	snprintf(pin, sizeof pin, "%s", pf ? pf : "");
	if (!kf || !cf)
		return CKR_OK; /* a token without objects */
	if (!(der = read_file(kf, &dlen)) || !(cert = read_file(cf, &clen)))
		goto end;
	p = der;
	if (!(in = d2i_AutoPrivateKey(NULL, &p, dlen)) || !EVP_PKEY_get_bn_param(in, OSSL_PKEY_PARAM_PRIV_KEY, &d))
		goto end;
	if (!(o = obj_new(NULL)) || !(o->pk = sm2_priv(d, pub)))
		goto end;
	EVP_Digest(pub, 65, id, NULL, EVP_sha1(), NULL);
	cls = CKO_PRIVATE_KEY;
	o->priv = 1;
	attr_add(o, CKA_CLASS, &cls, sizeof cls);
	attr_add(o, CKA_KEY_TYPE, &kt, sizeof kt);
	attr_add(o, CKA_ID, id, sizeof id);
	attr_add(o, CKA_TOKEN, &t, 1);
	attr_add(o, CKA_PRIVATE, &t, 1);
	attr_add(o, CKA_EC_POINT, pub + 1, 64);
	if (!(o = obj_new(NULL)))
		goto end;
	cls = CKO_CERTIFICATE;
	attr_add(o, CKA_CLASS, &cls, sizeof cls);
	attr_add(o, CKA_CERTIFICATE_TYPE, &ct, sizeof ct);
	attr_add(o, CKA_ID, id, sizeof id);
	attr_add(o, CKA_TOKEN, &t, 1);
	attr_add(o, CKA_VALUE, cert, clen);
	rv = CKR_OK;
end:
	if (rv != CKR_OK)
		fprintf(stderr, "sm2token: cannot load %s / %s\n", kf, cf);
	BN_free(d);
	EVP_PKEY_free(in);
	free(der);
	free(cert);
	return rv;
}

CK_RV C_Initialize(CK_VOID_PTR args)
{
	CK_RV rv;
	if (initialized)
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	if ((rv = load_token()) != CKR_OK) {
		for (int i = 0; i < MAX_OBJ; i++)
			obj_free(&objs[i]);
		return rv;
	}
	initialized = 1;
	return CKR_OK;
}

CK_RV C_Finalize(CK_VOID_PTR reserved)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	for (int i = 0; i < MAX_OBJ; i++)
		obj_free(&objs[i]);
	for (int i = 0; i < MAX_SES; i++)
		find_free(&sess[i]);
	memset(sess, 0, sizeof sess);
	initialized = logged_in = 0;
	return CKR_OK;
}

CK_RV C_GetInfo(CK_INFO_PTR info)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	memset(info, 0, sizeof *info);
	info->cryptokiVersion.major = 2;
	info->cryptokiVersion.minor = 20;
	pad(info->manufacturerID, "Security stand-in", 32);
	pad(info->libraryDescription, "SM2 USB key stand-in", 32);
	info->libraryVersion.major = 1;
	return CKR_OK;
}

CK_RV C_GetSlotList(CK_BBOOL present, CK_SLOT_ID_PTR list, CK_ULONG_PTR count)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (list) {
		if (*count < 1) {
			*count = 1;
			return CKR_BUFFER_TOO_SMALL;
		}
		list[0] = SLOT_ID;
	}
	*count = 1;
	return CKR_OK;
}

CK_RV C_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slot != SLOT_ID)
		return CKR_SLOT_ID_INVALID;
	memset(info, 0, sizeof *info);
	pad(info->label, "SM2 Token", 32);
	pad(info->manufacturerID, "Security stand-in", 32);
	pad(info->model, "SM2 USB key", 16);
	pad(info->serialNumber, "0000000000000001", 16);
	info->flags = CKF_RNG | CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED;
	info->ulMaxSessionCount = info->ulMaxRwSessionCount = MAX_SES;
	info->ulMaxPinLen = sizeof pin - 1;
	info->ulTotalPublicMemory = info->ulFreePublicMemory = CK_UNAVAILABLE_INFORMATION;
	info->ulTotalPrivateMemory = info->ulFreePrivateMemory = CK_UNAVAILABLE_INFORMATION;
	for (int i = 0; i < MAX_SES; i++)
		if (sess[i].used) {
			info->ulSessionCount++;
			if (sess[i].flags & CKF_RW_SESSION)
				info->ulRwSessionCount++;
		}
	info->hardwareVersion.major = info->firmwareVersion.major = 1;
	return CKR_OK;
}

CK_RV C_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, CK_VOID_PTR app, CK_NOTIFY notify, CK_SESSION_HANDLE_PTR h)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slot != SLOT_ID)
		return CKR_SLOT_ID_INVALID;
	if (!(flags & CKF_SERIAL_SESSION))
		return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
	for (int i = 0; i < MAX_SES; i++)
		if (!sess[i].used) {
			memset(&sess[i], 0, sizeof sess[i]);
			sess[i].used = 1;
			sess[i].flags = flags;
			*h = i + 1;
			return CKR_OK;
		}
	return CKR_SESSION_COUNT;
}

CK_RV C_CloseSession(CK_SESSION_HANDLE h)
{
	struct ses *s = ses_get(h);
	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	for (int i = 0; i < MAX_OBJ; i++)
		if (objs[i].used && objs[i].owner == h)
			obj_free(&objs[i]);
	find_free(s);
	memset(s, 0, sizeof *s);
	return CKR_OK;
}

CK_RV C_GetSessionInfo(CK_SESSION_HANDLE h, CK_SESSION_INFO_PTR info)
{
	struct ses *s = ses_get(h);
	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	info->slotID = SLOT_ID;
	info->flags = s->flags;
	info->ulDeviceError = 0;
	if (s->flags & CKF_RW_SESSION)
		info->state = logged_in ? CKS_RW_USER_FUNCTIONS : CKS_RW_PUBLIC_SESSION;
	else
		info->state = logged_in ? CKS_RO_USER_FUNCTIONS : CKS_RO_PUBLIC_SESSION;
	return CKR_OK;
}

CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE user, CK_UTF8CHAR_PTR p, CK_ULONG len)
{
	if (!ses_get(h))
		return CKR_SESSION_HANDLE_INVALID;
	if (user != CKU_USER)
		return CKR_USER_TYPE_INVALID;
	if (logged_in)
		return CKR_USER_ALREADY_LOGGED_IN;
	if (len != strlen(pin) || memcmp(p, pin, len) != 0)
		return CKR_PIN_INCORRECT;
	logged_in = 1;
	return CKR_OK;
}

CK_RV C_Logout(CK_SESSION_HANDLE h)
{
	if (!ses_get(h))
		return CKR_SESSION_HANDLE_INVALID;
	if (!logged_in)
		return CKR_USER_NOT_LOGGED_IN;
	logged_in = 0;
	return CKR_OK;
}

/* Imports an SM2 public key (CKA_EC_POINT) or private key (CKA_VALUE). */
CK_RV C_CreateObject(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n, CK_OBJECT_HANDLE_PTR ph)
{
	unsigned char pub[65] = { 4 };
	struct attr *v;
	struct obj *o;
	BIGNUM *d;
	CK_ULONG cls;
	CK_RV rv = CKR_OK;

	if (!ses_get(h))
		return CKR_SESSION_HANDLE_INVALID;
	if (!(o = obj_new(ph)))
		return CKR_HOST_MEMORY;
	for (CK_ULONG i = 0; i < n; i++)
		if (!attr_add(o, t[i].type, t[i].pValue, t[i].ulValueLen))
			rv = CKR_HOST_MEMORY;
	cls = attr_ulong(o, CKA_CLASS, CK_UNAVAILABLE_INFORMATION);
	if (rv == CKR_OK && attr_ulong(o, CKA_KEY_TYPE, CK_UNAVAILABLE_INFORMATION) != CKK_SM2)
		rv = CKR_ATTRIBUTE_VALUE_INVALID;
	else if (rv == CKR_OK && cls == CKO_PUBLIC_KEY) {
		if (!(v = attr_get(o, CKA_EC_POINT)) || v->len != 64)
			rv = CKR_TEMPLATE_INCOMPLETE;
		else if (memcpy(pub + 1, v->val, 64), !(o->pk = sm2_key(NULL, pub)))
			rv = CKR_ATTRIBUTE_VALUE_INVALID;
	} else if (rv == CKR_OK && cls == CKO_PRIVATE_KEY) {
		if (!(v = attr_get(o, CKA_VALUE)) || v->len != 32)
			rv = CKR_TEMPLATE_INCOMPLETE;
		else {
			d = BN_bin2bn(v->val, 32, NULL);
			if (!d || !(o->pk = sm2_priv(d, pub)))
				rv = CKR_ATTRIBUTE_VALUE_INVALID;
			BN_free(d);
		}
	} else if (rv == CKR_OK)
		rv = CKR_ATTRIBUTE_VALUE_INVALID;
	if (rv != CKR_OK) {
		obj_free(o);
		return rv;
	}
	o->owner = (v = attr_get(o, CKA_TOKEN)) && v->len == 1 && v->val[0] ? 0 : h;
	o->priv = (v = attr_get(o, CKA_PRIVATE)) && v->len == 1 && v->val[0];
	return CKR_OK;
}

CK_RV C_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE oh, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	struct obj *o;
	struct attr *a;
	CK_RV rv = CKR_OK;

	if (!ses_get(h))
		return CKR_SESSION_HANDLE_INVALID;
	if (!(o = obj_get(oh)))
		return CKR_OBJECT_HANDLE_INVALID;
	for (CK_ULONG i = 0; i < n; i++) {
		if (!(a = attr_get(o, t[i].type))) {
			t[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = CKR_ATTRIBUTE_TYPE_INVALID;
		} else if (!t[i].pValue) {
			t[i].ulValueLen = a->len;
		} else if (t[i].ulValueLen < a->len) {
			t[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = CKR_BUFFER_TOO_SMALL;
		} else {
			memcpy(t[i].pValue, a->val, a->len);
			t[i].ulValueLen = a->len;
		}
	}
	return rv;
}

CK_RV C_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	struct ses *s = ses_get(h);
	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	if (s->finding)
		return CKR_OPERATION_ACTIVE;
	if (!(s->find = calloc(n ? n : 1, sizeof *t)))
		return CKR_HOST_MEMORY;
	for (CK_ULONG i = 0; i < n; i++) {
		s->find[i] = t[i];
		if ((s->find[i].pValue = malloc(t[i].ulValueLen ? t[i].ulValueLen : 1)))
			memcpy(s->find[i].pValue, t[i].pValue, t[i].ulValueLen);
	}
	s->nfind = n;
	s->findpos = 0;
	s->finding = 1;
	return CKR_OK;
}

CK_RV C_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE_PTR ph, CK_ULONG max, CK_ULONG_PTR count)
{
	struct ses *s = ses_get(h);
	struct obj *o;
	struct attr *a;
	CK_ULONG i;

	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	if (!s->finding)
		return CKR_OPERATION_NOT_INITIALIZED;
	for (*count = 0; *count < max && s->findpos < MAX_OBJ; s->findpos++) {
		if (!(o = obj_get(s->findpos + 1)))
			continue;
		for (i = 0; i < s->nfind; i++)
			if (!(a = attr_get(o, s->find[i].type)) || a->len != s->find[i].ulValueLen
					|| memcmp(a->val, s->find[i].pValue, a->len) != 0)
				break;
		if (i == s->nfind)
			ph[(*count)++] = s->findpos + 1;
	}
	return CKR_OK;
}

CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE h)
{
	struct ses *s = ses_get(h);
	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	if (!s->finding)
		return CKR_OPERATION_NOT_INITIALIZED;
	find_free(s);
	return CKR_OK;
}

/* Starts op 1 (sign), 2 (encrypt) or 3 (decrypt); sign and decrypt need a private key. */
static CK_RV op_init(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k, int op)
{
	struct ses *s = ses_get(h);
	struct obj *o;
	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	if (s->op)
		return CKR_OPERATION_ACTIVE;
	if (!m || (m->mechanism != CKM_SM2 && m->mechanism != CKM_SM2_ALT))
		return CKR_MECHANISM_INVALID;
	if (k >= 1 && k <= MAX_OBJ && objs[k - 1].used && objs[k - 1].priv && !logged_in)
		return CKR_USER_NOT_LOGGED_IN;
	if (!(o = obj_get(k)) || !o->pk)
		return CKR_KEY_HANDLE_INVALID;
	if (op != 2 && attr_ulong(o, CKA_CLASS, 0) != CKO_PRIVATE_KEY)
		return CKR_KEY_TYPE_INCONSISTENT;
	s->op = op;
	s->key = k;
	return CKR_OK;
}

CK_RV C_SignInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k) { return op_init(h, m, k, 1); }
CK_RV C_EncryptInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k) { return op_init(h, m, k, 2); }
CK_RV C_DecryptInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR m, CK_OBJECT_HANDLE k) { return op_init(h, m, k, 3); }

/* SM2 ciphertext between OpenSSL's DER form and the raw layout x || y || hash || ciphertext. */
static int der_to_raw(const unsigned char *der, size_t len, unsigned char *raw, size_t *rawlen)
{
	STACK_OF(ASN1_TYPE) *sk = d2i_ASN1_SEQUENCE_ANY(NULL, &der, len);
	ASN1_TYPE *t[4];
	BIGNUM *x = NULL, *y = NULL;
	int ok = sk && sk_ASN1_TYPE_num(sk) == 4;
	for (int i = 0; ok && i < 4; i++)
		ok = (t[i] = sk_ASN1_TYPE_value(sk, i))->type == (i < 2 ? V_ASN1_INTEGER : V_ASN1_OCTET_STRING);
	ok = ok && ASN1_STRING_length(t[2]->value.octet_string) == 32
		&& (x = ASN1_INTEGER_to_BN(t[0]->value.integer, NULL)) && BN_bn2binpad(x, raw, 32) == 32
		&& (y = ASN1_INTEGER_to_BN(t[1]->value.integer, NULL)) && BN_bn2binpad(y, raw + 32, 32) == 32;
	if (ok) {
		memcpy(raw + 64, ASN1_STRING_get0_data(t[2]->value.octet_string), 32);
		*rawlen = ASN1_STRING_length(t[3]->value.octet_string);
		memcpy(raw + 96, ASN1_STRING_get0_data(t[3]->value.octet_string), *rawlen);
		*rawlen += 96;
	}
	BN_free(x);
	BN_free(y);
	sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
	return ok;
}

static int raw_to_der(const unsigned char *raw, size_t len, unsigned char **der)
{
	STACK_OF(ASN1_TYPE) *sk = sk_ASN1_TYPE_new_null();
	int n = -1, ok = sk != NULL;
	for (int i = 0; ok && i < 4; i++) {
		ASN1_TYPE *t = ASN1_TYPE_new();
		const unsigned char *p = raw + 32 * i;
		size_t l = i < 3 ? 32 : len - 96;
		if (!(ok = t && sk_ASN1_TYPE_push(sk, t)))
			ASN1_TYPE_free(t);
		else if (i < 2) {
			BIGNUM *b = BN_bin2bn(p, l, NULL);
			ASN1_INTEGER *ai = b ? BN_to_ASN1_INTEGER(b, NULL) : NULL;
			BN_free(b);
			ok = ai != NULL;
			ASN1_TYPE_set(t, V_ASN1_INTEGER, ai);
		} else {
			ASN1_OCTET_STRING *os = ASN1_OCTET_STRING_new();
			ok = os && ASN1_OCTET_STRING_set(os, p, l);
			ASN1_TYPE_set(t, V_ASN1_OCTET_STRING, os);
		}
	}
	if (ok)
		n = i2d_ASN1_SEQUENCE_ANY(sk, der);
	sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
	return n;
}

/* Runs the operation of the session: a NULL output only asks for the size. */
static CK_RV op_run(CK_SESSION_HANDLE h, int op, CK_BYTE_PTR in, CK_ULONG inlen, CK_BYTE_PTR out, CK_ULONG_PTR outlen)
{
	struct ses *s = ses_get(h);
	struct obj *o;
	EVP_PKEY_CTX *c = NULL;
	EVP_MD_CTX *md = NULL;
	unsigned char *der = NULL, *tmp = NULL;
	size_t n = 0, need;
	int derlen;
	CK_RV rv = CKR_FUNCTION_FAILED;

	if (!s)
		return CKR_SESSION_HANDLE_INVALID;
	if (s->op != op)
		return CKR_OPERATION_NOT_INITIALIZED;
	if (op == 3 && inlen < 96) {
		s->op = 0;
		return CKR_ENCRYPTED_DATA_LEN_RANGE;
	}
	need = op == 1 ? 72 : op == 2 ? inlen + 96 : inlen - 96;
	if (!out || *outlen < need) {
		*outlen = need;
		return out ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	}
	if (!(o = obj_get(s->key)) || !(c = EVP_PKEY_CTX_new(o->pk, NULL)))
		goto end;
	if (op == 1) {
		n = *outlen;
		if (EVP_PKEY_CTX_set1_id(c, "1234567812345678", 16) > 0 && (md = EVP_MD_CTX_new())) {
			EVP_MD_CTX_set_pkey_ctx(md, c);
			if (EVP_DigestSignInit(md, NULL, EVP_sm3(), NULL, o->pk) > 0
					&& EVP_DigestSign(md, out, &n, in, inlen) > 0)
				rv = CKR_OK;
		}
	} else if (op == 2) {
		if (EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, NULL, &n, in, inlen) > 0
				&& (der = malloc(n)) && EVP_PKEY_encrypt(c, der, &n, in, inlen) > 0
				&& der_to_raw(der, n, out, &n))
			rv = CKR_OK;
	} else {
		rv = CKR_ENCRYPTED_DATA_INVALID;
		if ((derlen = raw_to_der(in, inlen, &tmp)) > 0 && EVP_PKEY_decrypt_init(c) > 0
				&& EVP_PKEY_decrypt(c, NULL, &n, tmp, derlen) > 0 && (der = malloc(n))
				&& EVP_PKEY_decrypt(c, der, &n, tmp, derlen) > 0) {
			memcpy(out, der, n);
			rv = CKR_OK;
		}
	}
	if (rv == CKR_OK)
		*outlen = n;
end:
	s->op = 0;
	EVP_MD_CTX_free(md);
	EVP_PKEY_CTX_free(c);
	OPENSSL_free(tmp);
	free(der);
	return rv;
}

CK_RV C_Sign(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG inlen, CK_BYTE_PTR out, CK_ULONG_PTR outlen)
{
	return op_run(h, 1, in, inlen, out, outlen);
}

CK_RV C_Encrypt(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG inlen, CK_BYTE_PTR out, CK_ULONG_PTR outlen)
{
	return op_run(h, 2, in, inlen, out, outlen);
}

CK_RV C_Decrypt(CK_SESSION_HANDLE h, CK_BYTE_PTR in, CK_ULONG inlen, CK_BYTE_PTR out, CK_ULONG_PTR outlen)
{
	return op_run(h, 3, in, inlen, out, outlen);
}

static CK_RV not_supported() { return CKR_FUNCTION_NOT_SUPPORTED; }

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
	void (**f)(void) = (void (**)(void)) &flist.C_Initialize;
	for (size_t i = 0; i < (sizeof flist - offsetof(CK_FUNCTION_LIST, C_Initialize)) / sizeof *f; i++)
		f[i] = (void (*)(void)) not_supported;
	flist.version.major = 2;
	flist.version.minor = 20;
	flist.C_Initialize = C_Initialize;
	flist.C_Finalize = C_Finalize;
	flist.C_GetInfo = C_GetInfo;
	flist.C_GetFunctionList = C_GetFunctionList;
	flist.C_GetSlotList = C_GetSlotList;
	flist.C_GetTokenInfo = C_GetTokenInfo;
	flist.C_OpenSession = C_OpenSession;
	flist.C_CloseSession = C_CloseSession;
	flist.C_GetSessionInfo = C_GetSessionInfo;
	flist.C_Login = C_Login;
	flist.C_Logout = C_Logout;
	flist.C_CreateObject = C_CreateObject;
	flist.C_GetAttributeValue = C_GetAttributeValue;
	flist.C_FindObjectsInit = C_FindObjectsInit;
	flist.C_FindObjects = C_FindObjects;
	flist.C_FindObjectsFinal = C_FindObjectsFinal;
	flist.C_EncryptInit = C_EncryptInit;
	flist.C_Encrypt = C_Encrypt;
	flist.C_DecryptInit = C_DecryptInit;
	flist.C_Decrypt = C_Decrypt;
	flist.C_SignInit = C_SignInit;
	flist.C_Sign = C_Sign;
	*list = &flist;
	return CKR_OK;
}
