/*
 * Stand-in for the apps' native core (libMDHybridCore.so, libMDCore.so), which is not in this
 * tree. It is built twice, with CORE_CLASS naming the app's MotordataCore, and registers that
 * class's native methods when the library is loaded. It holds no Motordata logic: a message from
 * the interface is handed straight back through InterfaceMessage, the account name is kept for
 * the developer payload, and every purchase check refuses.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *account_name;

static void JNICALL init_core_thread(JNIEnv *env, jobject self, jobject context, jobject package_context)
{
}

static void JNICALL interface_msg_receiver(JNIEnv *env, jobject self, jstring message)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID reply = (*env)->GetMethodID(env, cls, "InterfaceMessage", "(Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, self, reply, message, NULL, 0);
}

static jboolean JNICALL verify_purchase(JNIEnv *env, jobject self, jstring data, jstring signature)
{
    return JNI_FALSE;
}

static void JNICALL set_google_account_name(JNIEnv *env, jobject self, jstring name)
{
    const char *chars;
    free(account_name);
    account_name = NULL;
    if (name == NULL) return;
    chars = (*env)->GetStringUTFChars(env, name, NULL);
    account_name = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

static void JNICALL load_open_ssl(JNIEnv *env, jobject self)
{
}

static jboolean JNICALL verify_developer_payload(JNIEnv *env, jobject self, jobject purchase)
{
    return JNI_FALSE;
}

static jstring JNICALL generate_developer_payload(JNIEnv *env, jobject self, jstring product_id)
{
    const char *sku = (*env)->GetStringUTFChars(env, product_id, NULL);
    const char *name = account_name ? account_name : "";
    char *payload = malloc(strlen(sku) + strlen(name) + 2);
    jstring result;
    strcpy(payload, sku);
    strcat(payload, ":");
    strcat(payload, name);
    (*env)->ReleaseStringUTFChars(env, product_id, sku);
    result = (*env)->NewStringUTF(env, payload);
    free(payload);
    return result;
}

#define QUOTE(name) #name
#define STRING(name) QUOTE(name)
#define PURCHASE_CLASS "Lcom/cyderix/hybrid/Purchase;"

static JNINativeMethod methods[] = {
    {"InitCoreThread", "(Landroid/content/Context;Landroid/content/Context;)V", (void *) init_core_thread},
    {"InterfaceMsgReceiver", "(Ljava/lang/String;)V", (void *) interface_msg_receiver},
    {"verifyPurchase", "(Ljava/lang/String;Ljava/lang/String;)Z", (void *) verify_purchase},
    {"setGoogleAccountName", "(Ljava/lang/String;)V", (void *) set_google_account_name},
    {"loadOpenSSL", "()V", (void *) load_open_ssl},
    {"verifyDeveloperPayload", "(" PURCHASE_CLASS ")Z", (void *) verify_developer_payload},
    {"generateDeveloperPayload", "(Ljava/lang/String;)Ljava/lang/String;", (void *) generate_developer_payload},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass cls;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    cls = (*env)->FindClass(env, STRING(CORE_CLASS));
    if (cls == NULL) return JNI_ERR;
    if ((*env)->RegisterNatives(env, cls, methods, sizeof(methods) / sizeof(methods[0])) != 0) return JNI_ERR;
    return JNI_VERSION_1_6;
}
