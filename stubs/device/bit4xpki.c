/* Stand-in for the card vendor's PKCS#11 middleware (bit4id "bit4xpki.dll"), which the program
 * loads from the system library folder. It forwards every call to SoftHSM2 (the stand-in of the
 * smart card), but numbers the slots as the vendor's module does: slot i is the i-th PC/SC reader
 * (the index javax.smartcardio gives it), listed only when a card is in it, described with the
 * reader's name and backed by the next initialised SoftHSM2 token. Built by setup.sh with
 * -DSOFTHSM_LIB="..." -DSOFTHSM_CONF="..." (the conf is set in the environment when unset). */
#include <dlfcn.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <PCSC/winscard.h>
#include <p11-kit/pkcs11.h>

#define MAXS 16
static CK_FUNCTION_LIST *hsm, fl;
static CK_SLOT_ID ours[MAXS], real[MAXS];
static char rdr[4096], *names[MAXS];   /* reader names, from SCardListReaders */
static int n = -1;
static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;

static void refresh(void) {          /* readers with a card, paired with initialised tokens */
	CK_SLOT_ID all[MAXS]; CK_ULONG cnt = MAXS, k = 0; CK_TOKEN_INFO ti;
	SCARDCONTEXT ctx; DWORD len = sizeof rdr; int r = 0;
	n = -1;                          /* -1: not yet known (e.g. before C_Initialize) */
	if (hsm->C_GetSlotList(CK_TRUE, all, &cnt) != CKR_OK) return;
	n = 0;
	if (SCardEstablishContext(SCARD_SCOPE_SYSTEM, NULL, NULL, &ctx) != SCARD_S_SUCCESS) return;
	if (SCardListReaders(ctx, NULL, rdr, &len) == SCARD_S_SUCCESS)
		for (char *p = rdr; *p && n < MAXS; p += strlen(p) + 1, r++) {
			SCARD_READERSTATE st = { .szReader = p, .dwCurrentState = SCARD_STATE_UNAWARE };
			if (SCardGetStatusChange(ctx, 0, &st, 1) != SCARD_S_SUCCESS || !(st.dwEventState & SCARD_STATE_PRESENT)) continue;
			while (k < cnt && (hsm->C_GetTokenInfo(all[k], &ti) != CKR_OK || !(ti.flags & CKF_TOKEN_INITIALIZED))) k++;
			if (k == cnt) break;
			ours[n] = r; real[n] = all[k++]; names[n] = p; n++;
		}
	SCardReleaseContext(ctx);
}
static int find(CK_SLOT_ID id, CK_SLOT_ID *r) {
	pthread_mutex_lock(&mx);
	int i = 0; while (i < n && ours[i] != id) i++;
	if (i >= n) { refresh(); i = 0; while (i < n && ours[i] != id) i++; }
	if (i < n) *r = real[i];
	pthread_mutex_unlock(&mx);
	return i < n ? i : -1;
}
#define MAP(s) CK_SLOT_ID rs; int ix = find(s, &rs); if (ix < 0) return CKR_SLOT_ID_INVALID;

static CK_RV GetSlotList(CK_BBOOL present, CK_SLOT_ID_PTR list, CK_ULONG_PTR count) {
	CK_RV rv = CKR_OK;
	pthread_mutex_lock(&mx);
	if (list == NULL || n < 0) refresh();
	if (n < 0) rv = CKR_CRYPTOKI_NOT_INITIALIZED;
	else if (list && *count < (CK_ULONG) n) rv = CKR_BUFFER_TOO_SMALL;
	else if (list) memcpy(list, ours, n * sizeof *list);
	if (n >= 0) *count = n;
	pthread_mutex_unlock(&mx);
	return rv;
}
static CK_RV GetSlotInfo(CK_SLOT_ID s, CK_SLOT_INFO_PTR info) {
	MAP(s) CK_RV rv = hsm->C_GetSlotInfo(rs, info);
	if (rv == CKR_OK) {
		memset(info->slotDescription, ' ', sizeof info->slotDescription);
		memcpy(info->slotDescription, names[ix], strnlen(names[ix], sizeof info->slotDescription));
		info->flags |= CKF_REMOVABLE_DEVICE | CKF_HW_SLOT;
	}
	return rv;
}
static CK_RV GetTokenInfo(CK_SLOT_ID s, CK_TOKEN_INFO_PTR i) { MAP(s) return hsm->C_GetTokenInfo(rs, i); }
static CK_RV GetMechanismList(CK_SLOT_ID s, CK_MECHANISM_TYPE_PTR l, CK_ULONG_PTR c) { MAP(s) return hsm->C_GetMechanismList(rs, l, c); }
static CK_RV GetMechanismInfo(CK_SLOT_ID s, CK_MECHANISM_TYPE t, CK_MECHANISM_INFO_PTR i) { MAP(s) return hsm->C_GetMechanismInfo(rs, t, i); }
static CK_RV InitToken(CK_SLOT_ID s, CK_UTF8CHAR_PTR pin, CK_ULONG l, CK_UTF8CHAR_PTR label) { MAP(s) return hsm->C_InitToken(rs, pin, l, label); }
static CK_RV OpenSession(CK_SLOT_ID s, CK_FLAGS f, CK_VOID_PTR a, CK_NOTIFY cb, CK_SESSION_HANDLE_PTR h) { MAP(s) return hsm->C_OpenSession(rs, f, a, cb, h); }
static CK_RV CloseAllSessions(CK_SLOT_ID s) { MAP(s) return hsm->C_CloseAllSessions(rs); }
static CK_RV GetSessionInfo(CK_SESSION_HANDLE h, CK_SESSION_INFO_PTR info) {
	CK_RV rv = hsm->C_GetSessionInfo(h, info);
	pthread_mutex_lock(&mx);
	for (int i = 0; rv == CKR_OK && i < n; i++) if (real[i] == info->slotID) { info->slotID = ours[i]; break; }
	pthread_mutex_unlock(&mx);
	return rv;
}
static CK_RV Finalize(CK_VOID_PTR r) { pthread_mutex_lock(&mx); n = -1; pthread_mutex_unlock(&mx); return hsm->C_Finalize(r); }

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR out) {
	if (!hsm) {
		CK_RV (*get)(CK_FUNCTION_LIST_PTR_PTR);
		void *h;
		setenv("SOFTHSM2_CONF", SOFTHSM_CONF, 0);
		if (!(h = dlopen(SOFTHSM_LIB, RTLD_NOW | RTLD_LOCAL)) || !(get = (void *) dlsym(h, "C_GetFunctionList")) || get(&hsm) != CKR_OK)
			return CKR_GENERAL_ERROR;
		fl = *hsm;
		fl.C_GetFunctionList = C_GetFunctionList; fl.C_Finalize = Finalize;
		fl.C_GetSlotList = GetSlotList; fl.C_GetSlotInfo = GetSlotInfo; fl.C_GetTokenInfo = GetTokenInfo;
		fl.C_GetMechanismList = GetMechanismList; fl.C_GetMechanismInfo = GetMechanismInfo;
		fl.C_InitToken = InitToken; fl.C_OpenSession = OpenSession; fl.C_CloseAllSessions = CloseAllSessions;
		fl.C_GetSessionInfo = GetSessionInfo;
	}
	if (!out) return CKR_ARGUMENTS_BAD;
	*out = &fl;
	return CKR_OK;
}
