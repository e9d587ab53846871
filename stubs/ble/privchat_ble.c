/*
 * Stand-in for BlueZ (BLE advertising, scanning and L2CAP channels) on machines without
 * Bluetooth. It works over a shared directory (env PRIVCHAT_BLE_DIR, default /tmp/privchat-ble):
 * advertisements are files named anuncio-<address>, L2CAP channels are Unix sockets named by
 * PSM (l2cap-<psm>.sock).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define FN(nombre) Java_es_cynovex_privchat_demonio_BleNative_##nombre
#define MAX_ANUNCIO 4096
#define MAX_LECTURA 65536

typedef struct {
    char dir[256];
    char direccion[18];
    pthread_mutex_t mu;
    pthread_cond_t cond;
    int cerrado;
    int escucha;     /* listening fd, -1 if none */
    int cerrojo;     /* fd of the lock file that reserves the PSM */
    int aceptando;   /* nativeAceptar calls currently using escucha */
    int psm;
    int escaneando;
    pthread_t hilo;
    jobject receptor;
    jmethodID visto;
} Nodo;

static __thread char error_[256];
static JavaVM *vm_;

static void fijar_error(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(error_, sizeof error_, fmt, ap);
    va_end(ap);
}

static int ruta_socket(const Nodo *n, int psm, struct sockaddr_un *sa) {
    memset(sa, 0, sizeof *sa);
    sa->sun_family = AF_UNIX;
    return snprintf(sa->sun_path, sizeof sa->sun_path, "%s/l2cap-%d.sock", n->dir, psm)
        < (int) sizeof sa->sun_path ? 0 : -1;
}

static void crear_dir(const char *dir) {
    char tmp[256];
    snprintf(tmp, sizeof tmp, "%s", dir);
    for (char *p = tmp + 1; *p; p++) {
        if (*p != '/') continue;
        *p = '\0';
        mkdir(tmp, 0777);
        *p = '/';
    }
    mkdir(tmp, 0777);
}

JNIEXPORT jlong JNICALL FN(nativeAbrir)(JNIEnv *env, jclass cls) {
    if (!vm_) (*env)->GetJavaVM(env, &vm_);
    const char *dir = getenv("PRIVCHAT_BLE_DIR");
    if (!dir || !*dir) dir = "/tmp/privchat-ble";
    crear_dir(dir);
    struct stat st;
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        fijar_error("no se pudo crear %s: %s", dir, strerror(errno));
        return 0;
    }
    unsigned char b[5];
    if (getrandom(b, sizeof b, 0) != (ssize_t) sizeof b) {
        fijar_error("getrandom: %s", strerror(errno));
        return 0;
    }
    Nodo *n = calloc(1, sizeof *n);
    if (!n) {
        fijar_error("sin memoria");
        return 0;
    }
    snprintf(n->dir, sizeof n->dir, "%s", dir);
    snprintf(n->direccion, sizeof n->direccion, "02:%02X:%02X:%02X:%02X:%02X",
             b[0], b[1], b[2], b[3], b[4]);
    pthread_mutex_init(&n->mu, NULL);
    pthread_cond_init(&n->cond, NULL);
    n->escucha = -1;
    return (jlong) (intptr_t) n;
}

JNIEXPORT jstring JNICALL FN(nativeUltimoError)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error_);
}

JNIEXPORT jint JNICALL FN(nativeEscuchar)(JNIEnv *env, jclass cls, jlong h) {
    Nodo *n = (Nodo *) (intptr_t) h;
    for (int psm = 0x81; psm <= 0xFF; psm += 2) {
        struct sockaddr_un sa;
        char ruta_cerrojo[512];
        snprintf(ruta_cerrojo, sizeof ruta_cerrojo, "%s/.l2cap-%d.lock", n->dir, psm);
        if (ruta_socket(n, psm, &sa) != 0) {
            fijar_error("ruta demasiado larga en %s", n->dir);
            return 0;
        }
        /* The PSM belongs to whoever holds the lock file. Probing the socket with connect would
         * leave a phantom connection in the owner's accept queue. */
        int l = open(ruta_cerrojo, O_RDWR | O_CREAT | O_CLOEXEC, 0666);
        if (l < 0) break;
        if (flock(l, LOCK_EX | LOCK_NB) != 0) {
            close(l);
            continue;
        }
        unlink(sa.sun_path); /* left by a process that died without nativeCerrar */
        int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (fd < 0 || bind(fd, (struct sockaddr *) &sa, sizeof sa) != 0 || listen(fd, 16) != 0) {
            if (fd >= 0) close(fd);
            close(l);
            break;
        }
        pthread_mutex_lock(&n->mu);
        n->escucha = fd;
        n->cerrojo = l;
        n->psm = psm;
        pthread_mutex_unlock(&n->mu);
        return psm;
    }
    fijar_error("no hay PSM libre en %s: %s", n->dir, strerror(errno));
    return 0;
}

JNIEXPORT jlong JNICALL FN(nativeAceptar)(JNIEnv *env, jclass cls, jlong h) {
    Nodo *n = (Nodo *) (intptr_t) h;
    pthread_mutex_lock(&n->mu);
    int fd = n->cerrado ? -1 : n->escucha;
    if (fd >= 0) n->aceptando++;
    pthread_mutex_unlock(&n->mu);
    if (fd < 0) return 0;

    struct pollfd p = { .fd = fd, .events = POLLIN };
    int c = poll(&p, 1, 500) == 1 && (p.revents & POLLIN) ? accept4(fd, NULL, NULL, SOCK_CLOEXEC) : -1;

    /* The last acceptor out closes the listening fd if nativeCerrar ran meanwhile. */
    pthread_mutex_lock(&n->mu);
    if (--n->aceptando == 0 && n->cerrado && n->escucha >= 0) {
        close(n->escucha);
        n->escucha = -1;
    }
    int cerrado = n->cerrado;
    pthread_mutex_unlock(&n->mu);
    if (c >= 0 && cerrado) {
        close(c);
        c = -1;
    }
    return c >= 0 ? (jlong) c + 1 : 0;
}

JNIEXPORT jboolean JNICALL FN(nativeAnunciar)(JNIEnv *env, jclass cls, jlong h, jbyteArray datos) {
    Nodo *n = (Nodo *) (intptr_t) h;
    char ruta[512], tmp[512];
    snprintf(ruta, sizeof ruta, "%s/anuncio-%s", n->dir, n->direccion);
    /* The dot prefix keeps the half-written file out of other scanners' anuncio-* listing. */
    snprintf(tmp, sizeof tmp, "%s/.anuncio-%s.tmp", n->dir, n->direccion);
    jsize largo = (*env)->GetArrayLength(env, datos);
    jbyte *b = (*env)->GetByteArrayElements(env, datos, NULL);
    if (!b) return JNI_FALSE;
    /* Under the lock, so an advertisement racing nativeCerrar is not left behind. */
    pthread_mutex_lock(&n->mu);
    int ok = !n->cerrado;
    if (!ok) {
        fijar_error("cerrado");
    } else if (largo == 0) {
        ok = unlink(ruta) == 0 || errno == ENOENT;
    } else {
        FILE *f = fopen(tmp, "wb");
        ok = f && fwrite(b, 1, largo, f) == (size_t) largo;
        if (f && fclose(f) != 0) ok = 0;
        if (!ok || rename(tmp, ruta) != 0) {
            ok = 0;
            unlink(tmp);
        }
    }
    if (!ok && !n->cerrado) fijar_error("no se pudo escribir %s: %s", ruta, strerror(errno));
    pthread_mutex_unlock(&n->mu);
    (*env)->ReleaseByteArrayElements(env, datos, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static void escanear_una_vez(JNIEnv *env, Nodo *n, jobjectArray sin_uuids) {
    DIR *d = opendir(n->dir);
    if (!d) return;
    struct dirent *e;
    while ((e = readdir(d))) {
        if (strncmp(e->d_name, "anuncio-", 8) != 0) continue;
        const char *dir = e->d_name + 8;
        if (strcmp(dir, n->direccion) == 0) continue;
        char ruta[512];
        unsigned char b[MAX_ANUNCIO];
        snprintf(ruta, sizeof ruta, "%s/%s", n->dir, e->d_name);
        FILE *f = fopen(ruta, "rb");
        if (!f) continue;
        size_t largo = fread(b, 1, sizeof b, f);
        fclose(f);
        if ((*env)->PushLocalFrame(env, 4) != 0) break;
        jbyteArray datos = (*env)->NewByteArray(env, (jsize) largo);
        jstring direccion = (*env)->NewStringUTF(env, dir);
        if (datos && direccion) {
            (*env)->SetByteArrayRegion(env, datos, 0, (jsize) largo, (const jbyte *) b);
            (*env)->CallVoidMethod(env, n->receptor, n->visto, direccion, JNI_FALSE, datos, sin_uuids);
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    closedir(d);
}

static void *hilo_escaneo(void *arg) {
    Nodo *n = arg;
    JNIEnv *env;
    if ((*vm_)->AttachCurrentThreadAsDaemon(vm_, (void **) &env, NULL) != JNI_OK) return NULL;
    jclass cadena = (*env)->FindClass(env, "java/lang/String");
    jobjectArray sin_uuids = cadena ? (*env)->NewObjectArray(env, 0, cadena, NULL) : NULL;
    pthread_mutex_lock(&n->mu);
    while (sin_uuids && !n->cerrado) {
        pthread_mutex_unlock(&n->mu);
        escanear_una_vez(env, n, sin_uuids);
        struct timespec t;
        clock_gettime(CLOCK_REALTIME, &t);
        t.tv_nsec += 500 * 1000000L;
        if (t.tv_nsec >= 1000000000L) {
            t.tv_sec++;
            t.tv_nsec -= 1000000000L;
        }
        pthread_mutex_lock(&n->mu);
        if (!n->cerrado) pthread_cond_timedwait(&n->cond, &n->mu, &t);
    }
    pthread_mutex_unlock(&n->mu);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, n->receptor);
    n->receptor = NULL;
    (*vm_)->DetachCurrentThread(vm_);
    return NULL;
}

JNIEXPORT jboolean JNICALL FN(nativeEscanear)(JNIEnv *env, jclass cls, jlong h, jobject receptor) {
    Nodo *n = (Nodo *) (intptr_t) h;
    jclass clase = (*env)->GetObjectClass(env, receptor);
    jmethodID visto = (*env)->GetMethodID(env, clase, "visto", "(Ljava/lang/String;Z[B[Ljava/lang/String;)V");
    if (!visto) {
        (*env)->ExceptionClear(env);
        fijar_error("el receptor no tiene visto(String, boolean, byte[], String[])");
        return JNI_FALSE;
    }
    pthread_mutex_lock(&n->mu);
    int r = -1;
    if (n->escaneando || n->cerrado) {
        fijar_error("ya escaneando o cerrado");
    } else {
        n->visto = visto;
        n->receptor = (*env)->NewGlobalRef(env, receptor);
        r = pthread_create(&n->hilo, NULL, hilo_escaneo, n);
        if (r == 0) {
            n->escaneando = 1;
        } else {
            (*env)->DeleteGlobalRef(env, n->receptor);
            n->receptor = NULL;
            fijar_error("pthread_create: %s", strerror(r));
        }
    }
    pthread_mutex_unlock(&n->mu);
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL FN(nativeConectar)(JNIEnv *env, jclass cls, jlong h, jstring direccion,
                                           jboolean aleatoria, jint psm) {
    Nodo *n = (Nodo *) (intptr_t) h;
    struct sockaddr_un sa;
    if (ruta_socket(n, psm, &sa) != 0) {
        fijar_error("ruta demasiado larga en %s", n->dir);
        return 0;
    }
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0 || connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
        fijar_error("conectar a psm %d: %s", psm, strerror(errno));
        if (fd >= 0) close(fd);
        return 0;
    }
    return (jlong) fd + 1;
}

JNIEXPORT jbyteArray JNICALL FN(nativeLeer)(JNIEnv *env, jclass cls, jlong flujo, jint maximo) {
    if (maximo <= 0) return (*env)->NewByteArray(env, 0);
    if (maximo > MAX_LECTURA) maximo = MAX_LECTURA;
    char *b = malloc(maximo);
    if (!b) {
        fijar_error("sin memoria");
        return NULL;
    }
    ssize_t r;
    do r = read((int) (flujo - 1), b, maximo); while (r < 0 && errno == EINTR);
    jbyteArray datos = NULL;
    if (r > 0 && (datos = (*env)->NewByteArray(env, (jsize) r)))
        (*env)->SetByteArrayRegion(env, datos, 0, (jsize) r, (const jbyte *) b);
    else
        fijar_error("%s", r == 0 ? "fin del flujo" : strerror(errno));
    free(b);
    return datos;
}

JNIEXPORT jboolean JNICALL FN(nativeEscribir)(JNIEnv *env, jclass cls, jlong flujo, jbyteArray datos) {
    jsize largo = (*env)->GetArrayLength(env, datos);
    jbyte *b = (*env)->GetByteArrayElements(env, datos, NULL);
    jsize hecho = 0;
    while (b && hecho < largo) {
        ssize_t w = send((int) (flujo - 1), b + hecho, largo - hecho, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) break;
        hecho += (jsize) w;
    }
    if (hecho < largo) fijar_error("escribir: %s", strerror(errno));
    if (b) (*env)->ReleaseByteArrayElements(env, datos, b, JNI_ABORT);
    return hecho == largo;
}

JNIEXPORT void JNICALL FN(nativeCerrarFlujo)(JNIEnv *env, jclass cls, jlong flujo) {
    /* shutdown wakes a read blocked on the same stream in another thread; close alone would not. */
    shutdown((int) (flujo - 1), SHUT_RDWR);
    close((int) (flujo - 1));
}

JNIEXPORT void JNICALL FN(nativeCerrar)(JNIEnv *env, jclass cls, jlong h) {
    Nodo *n = (Nodo *) (intptr_t) h;
    pthread_mutex_lock(&n->mu);
    if (n->cerrado) {
        pthread_mutex_unlock(&n->mu);
        return;
    }
    n->cerrado = 1;
    pthread_cond_broadcast(&n->cond);
    if (n->escucha >= 0) {
        struct sockaddr_un sa;
        if (ruta_socket(n, n->psm, &sa) == 0) unlink(sa.sun_path);
        shutdown(n->escucha, SHUT_RDWR);
        close(n->cerrojo);
        if (n->aceptando == 0) {
            close(n->escucha);
            n->escucha = -1;
        }
    }
    char ruta[512];
    snprintf(ruta, sizeof ruta, "%s/anuncio-%s", n->dir, n->direccion);
    unlink(ruta);
    int escaneando = n->escaneando;
    pthread_mutex_unlock(&n->mu);
    /* Called from inside visto, the scan thread cannot join itself; it exits on its own. */
    if (escaneando) {
        if (pthread_equal(pthread_self(), n->hilo)) pthread_detach(n->hilo);
        else pthread_join(n->hilo, NULL);
    }
    /* The handle is never freed: the accept loop may still call nativeAceptar with it. */
}
