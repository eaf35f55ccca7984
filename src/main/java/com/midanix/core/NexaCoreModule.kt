package com.midanix.core

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.Module
import java.io.File

/**
 * Holds two maps that all JavaScript calls share: running stream servers, and sidecar fds that
 * must stay open while their container is open.
 */
class NexaCoreModule : Module() {

    companion object {
        private var isNativeLoaded = false
        /**
         * Runs once per process, when the class is first used. Failing to load "nexa" only logs a
         * warning. Failing to load "nexa_core" leaves isNativeLoaded false, and every function
         * checks that flag before calling native code.
         */
        init {
            var loadError: Throwable? = null
            try {
                try {
                    // Pre-load common native dependency if it exists separately
                    System.loadLibrary("nexa")
                } catch (e: Throwable) {
                    // Loading carries on after this failure, so a build that needs only nexa_core
                    // still works.
                    Log.w("NX_DIAG", "Pre-loading libnexa failed (may be static or embedded): ${e.message}")
                }
                System.loadLibrary("nexa_core")
                isNativeLoaded = true
                Log.d("NX_DIAG", "NexaCoreModule native library loaded successfully")
            } catch (e: Throwable) {
                loadError = e
            }
            if (loadError != null) {
                Log.e("NX_DIAG", "Failed to load native libraries (nexa_core): ${loadError.message}", loadError)
                isNativeLoaded = false
            }
        }
    }

    /**
     * Each AsyncFunction is called from JavaScript. Failures come back as sentinel values (-1.0,
     * -2.0, 1, "{}", "[]") or as exceptions whose messages start with an error-code prefix.
     */
    override fun definition() = ModuleDefinition {
        Name("NexaCoreModule")

        // Container Lifecycle
        AsyncFunction("openContainerWithSidecar") { path: String, sidecarPath: String?, fd: Int? ->
            if (!isNativeLoaded) {
                // Retries the load that failed in the static initializer. Success sets the shared
                // flag, so later calls skip this step; failure returns -1.0 to JavaScript.
                try {
                    System.loadLibrary("nexa")
                } catch (e: Throwable) {}
                try {
                    System.loadLibrary("nexa_core")
                    isNativeLoaded = true
                } catch (e: Throwable) {
                    Log.e("NX_DIAG", "Lazy loading nexa native libraries failed: ${e.message}")
                    return@AsyncFunction -1.0
                }
            }
            val context = appContext.reactContext
            // An fd of -1 means the caller supplied none. A caller-supplied fd stays owned by the
            // caller, which is why the failure path below closes the container fd only when rawFd
            // < 0.
            val rawFd = fd ?: -1
            var resolvedSidecarPath = sidecarPath ?: ""

            // Open Container FD
            var nativePathToPass = path
            if (nativePathToPass.startsWith("file://")) {
                nativePathToPass = Uri.decode(nativePathToPass.substring(7))
            }
            if (resolvedSidecarPath.startsWith("file://")) {
                resolvedSidecarPath = Uri.decode(resolvedSidecarPath.substring(7))
            }

            var containerFd = if (rawFd >= 0) rawFd else -1
            if (nativePathToPass.startsWith("content://")) {
                val uri = Uri.parse(nativePathToPass)
                // The container is opened here only when the caller gave no fd. detachFd hands
                // over the raw int, so the ParcelFileDescriptor wrapper no longer closes it and
                // this code owns it from now on.
                if (context != null && containerFd < 0) {
                    try {
                        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                        if (pfd != null) {
                            containerFd = pfd.detachFd()
                        }
                    } catch (e: Throwable) {
                        Log.w("NX_DIAG", "Failed to open FD for container URI: ${e.message}")
                    }
                }
            }

            var sidecarFdToAdopt: Int? = null
            if (resolvedSidecarPath.startsWith("content://") && context != null) {
                try {
                    val sidecarUri = Uri.parse(resolvedSidecarPath)
                    // First, try standard open file descriptor
                    try {
                        val pfdSidecar = context.contentResolver.openFileDescriptor(sidecarUri, "r")
                        if (pfdSidecar != null) {
                            val fdInt = pfdSidecar.detachFd()
                            sidecarFdToAdopt = fdInt
                            // A /proc/self/fd/N path lets native code open, by path, a file that
                            // is reachable here only through a descriptor.
                            resolvedSidecarPath = "/proc/self/fd/$fdInt"
                        }
                    } catch (e: Throwable) {
                        // On any error, fall back to a stream pipe
                        try {
                            // Fallback path: the whole certificate is read into memory. An empty
                            // certificate creates no pipe and leaves the path unchanged.
                            val inputStream = context.contentResolver.openInputStream(sidecarUri)
                            if (inputStream != null) {
                                val certBytes = inputStream.readBytes()
                                inputStream.close()
                                if (certBytes.isNotEmpty()) {
                                    // pipe[0] is the read end and pipe[1] is the write end.
                                    // Writing more than the pipe's kernel buffer blocks until the
                                    // reader drains it, so the write runs on its own thread
                                    // instead of waiting here before native code starts reading.
                                    val pipe = ParcelFileDescriptor.createPipe()
                                    val readEnd = pipe[0]
                                    val writeEnd = pipe[1]
                                    
                                    val fdInt = readEnd.detachFd()
                                    sidecarFdToAdopt = fdInt
                                    
                                    // Write directly into writeEnd (the other end of the UNIX pipe kernel buffer) in a background thread
                                    Thread(PipeWriteTask(writeEnd, certBytes)).start()
                                    resolvedSidecarPath = "/proc/self/fd/$fdInt"
                                }
                            }
                        } catch (e2: Throwable) {
                            Log.w("NX_DIAG", "Failed zero-disk sidecar stream pipe fallback: ${e2.message}")
                        }
                    }
                } catch (e: Throwable) {
                    Log.w("NX_DIAG", "Failed to resolve sidecar URI: ${e.message}")
                }
            }

            // Open Container with Sidecar support
            val descriptor = try {
                // An empty sidecar path is passed to native code as null rather than as an empty
                // string.
                nativeOpenContainerWithSidecar(nativePathToPass, if (resolvedSidecarPath.isNotEmpty()) resolvedSidecarPath else null, containerFd)
            } catch (e: Throwable) {
                // The sidecar fd, and a container fd detached here, have no other owner, so they
                // are re-adopted and closed before returning -1.0.
                if (sidecarFdToAdopt != null) {
                    try { ParcelFileDescriptor.adoptFd(sidecarFdToAdopt).close() } catch(e2: Throwable) {}
                }
                // Only a container fd that this function detached itself is closed. An fd supplied
                // by the caller is left to the caller.
                if (rawFd < 0 && containerFd >= 0) {
                    try { ParcelFileDescriptor.adoptFd(containerFd).close() } catch(e2: Throwable) {}
                }
                return@AsyncFunction -1.0
            }

            // A positive descriptor means success. Only then does the sidecar fd stay open, keyed
            // by that descriptor, until the container is released.
            if (descriptor > 0 && sidecarFdToAdopt != null) {
                // Keep the fd open as long as the container is open
                activeSidecarFds[descriptor] = sidecarFdToAdopt
            } else if (sidecarFdToAdopt != null) {
                // Close it if container failed
                try { ParcelFileDescriptor.adoptFd(sidecarFdToAdopt).close() } catch(e: Throwable) {}
            }
            // The Long descriptor goes to JavaScript as a Double because JavaScript numbers are
            // doubles. The other functions turn it back with toLong().
            return@AsyncFunction descriptor.toDouble()
        }

        AsyncFunction("openContainer") { path: String, fd: Int? ->
            if (!isNativeLoaded) {
                try {
                    System.loadLibrary("nexa")
                } catch (e: Throwable) {}
                try {
                    System.loadLibrary("nexa_core")
                    isNativeLoaded = true
                } catch (e: Throwable) {
                    Log.e("NX_DIAG", "Lazy loading nexa native libraries failed: ${e.message}")
                    return@AsyncFunction -1.0
                }
            }
            val context = appContext.reactContext
            // The first 8 characters of a random UUID tag this call's log lines so they can be
            // told apart from those of other calls.
            val cid = java.util.UUID.randomUUID().toString().substring(0, 8)
            val rawFd = fd ?: -1
            Log.d("NX_DIAG", "[CID:$cid] NX_OPEN_START rawPath=$path rawFd=$rawFd")
            var nativePathToPass = path
            var containerFd = if (rawFd >= 0) rawFd else -1
            var sidecarFdToAdopt: Int? = null

            if (nativePathToPass.startsWith("content://")) {
                val uri = Uri.parse(nativePathToPass)
                // Open FD for content URI if rawFd is -1
                if (context != null && containerFd < 0) {
                    try {
                        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                        if (pfd != null) {
                            containerFd = pfd.detachFd()
                        }
                    } catch (e: Throwable) {}
                }
                if (containerFd < 0) {
                    return@AsyncFunction -2.0
                }
            } else if (nativePathToPass.startsWith("file://")) {
                val parsedPath = try {
                    val uri = Uri.parse(nativePathToPass)
                    uri.path
                } catch (e: Throwable) {
                    null
                }
                val decoded = if (parsedPath.isNullOrEmpty()) Uri.decode(nativePathToPass.substring(7)) else parsedPath
                var absolutePath = decoded ?: nativePathToPass
                if (absolutePath.startsWith("file://")) {
                    absolutePath = absolutePath.substring(7)
                }

                val file = File(absolutePath)
                if (context != null && containerFd < 0) {
                    try {
                        // Try the ContentResolver first
                        val uri = Uri.parse(nativePathToPass)
                        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                        if (pfd != null) {
                            containerFd = pfd.detachFd()
                        }
                    } catch (e: Throwable) {}
                    
                    if (containerFd < 0 && file.exists()) {
                        try {
                            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                            if (pfd != null) {
                                containerFd = pfd.detachFd()
                            }
                        } catch (e: Throwable) {}
                    }
                }
                // Native code receives the decoded absolute path whether or not an fd was
                // obtained.
                nativePathToPass = absolutePath
            } else {
                // A plain path is made absolute with File.absolutePath, so a relative path
                // resolves against the process's working directory.
                val file = File(nativePathToPass)
                nativePathToPass = file.absolutePath
                if (context != null && file.exists() && containerFd < 0) {
                    try {
                        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                        if (pfd != null) {
                            containerFd = pfd.detachFd()
                        }
                    } catch (e: Throwable) {}
                }
            }

            // Detect sidecar certificate
            var sidecarPath: String? = null
            // Looks for a sidecar certificate next to the container, so "/sdcard/a.nx" is checked
            // for "/sdcard/a.nx.nxcert". Content URIs are skipped because they have no sibling
            // file.
            if (nativePathToPass.isNotEmpty() && !nativePathToPass.startsWith("content://")) {
                val sidecarFile = File("$nativePathToPass.nxcert")
                if (sidecarFile.exists()) {
                    try {
                        val sidecarPfd = ParcelFileDescriptor.open(sidecarFile, ParcelFileDescriptor.MODE_READ_ONLY)
                        if (sidecarPfd != null) {
                            sidecarFdToAdopt = sidecarPfd.detachFd()
                            // If the open worked, native code gets the fd path and the fd is
                            // tracked for cleanup. If not, it gets the plain absolute path and
                            // nothing is tracked.
                            sidecarPath = "/proc/self/fd/$sidecarFdToAdopt"
                        } else {
                            sidecarPath = sidecarFile.absolutePath
                        }
                    } catch (e: Throwable) {
                        sidecarPath = sidecarFile.absolutePath
                    }
                }
            }

            // Open Container
            val descriptor = try {
                // The sidecar variant of the native open is used only when a certificate file was
                // found.
                if (sidecarPath != null) {
                    nativeOpenContainerWithSidecar(nativePathToPass, sidecarPath, containerFd)
                } else {
                    nativeOpenContainer(nativePathToPass, containerFd)
                }
            } catch (e: Throwable) {
                if (sidecarFdToAdopt != null) {
                    try { ParcelFileDescriptor.adoptFd(sidecarFdToAdopt).close() } catch(e2: Throwable) {}
                }
                if (rawFd < 0 && containerFd >= 0) {
                    try { ParcelFileDescriptor.adoptFd(containerFd).close() } catch(e2: Throwable) {}
                }
                return@AsyncFunction -1.0
            }

            if (descriptor > 0 && sidecarFdToAdopt != null) {
                // Keep the fd open as long as the container is open
                activeSidecarFds[descriptor] = sidecarFdToAdopt
            } else if (sidecarFdToAdopt != null) {
                // Close it if container failed
                try { ParcelFileDescriptor.adoptFd(sidecarFdToAdopt).close() } catch(e: Throwable) {}
            }

            return@AsyncFunction descriptor.toDouble()
        }

        AsyncFunction("verifyContainer") { descriptor: Double ->
            if (!isNativeLoaded || descriptor <= 0) return@AsyncFunction 1
            try {
                nativeVerifyContainer(descriptor.toLong())
            } catch (e: Throwable) {
                1
            }
        }

        AsyncFunction("getManifest") { descriptor: Double ->
            if (!isNativeLoaded || descriptor <= 0) return@AsyncFunction "{}"
            try {
                nativeGetManifest(descriptor.toLong())
            } catch (e: Throwable) {
                "{}"
            }
        }

        AsyncFunction("getTrustStatus") { descriptor: Double ->
            if (!isNativeLoaded || descriptor <= 0) return@AsyncFunction 1
            try {
                nativeGetTrustStatus(descriptor.toLong())
            } catch (e: Throwable) {
                1
            }
        }

        // Unlike the other descriptor calls, this one does not check that the descriptor is
        // positive. The Double offset is truncated to a Long. A null byte array gives status -1.
        // eof is false on every path that reaches native code and true only when the library is
        // missing or native code throws.
        AsyncFunction("readRange") { descriptor: Double, offset: Double, length: Int ->
            if (!isNativeLoaded) {
                return@AsyncFunction mapOf(
                    "status" to -1,
                    "actual_length" to 0,
                    "eof" to true,
                    "base64_data" to ""
                )
            }
            try {
                val bytes = nativeReadRange(descriptor.toLong(), offset.toLong(), length)
                // NO_WRAP keeps the Base64 text on one line; for example, 3 bytes become 4
                // characters with no trailing newline.
                val base64 = if (bytes != null) Base64.encodeToString(bytes, Base64.NO_WRAP) else ""
                return@AsyncFunction mapOf(
                    "status" to if (bytes != null) 0 else -1,
                    "actual_length" to (bytes?.size ?: 0),
                    "eof" to false,
                    "base64_data" to base64
                )
            } catch (e: Throwable) {
                return@AsyncFunction mapOf(
                    "status" to -1,
                    "actual_length" to 0,
                    "eof" to true,
                    "base64_data" to ""
                )
            }
        }

        // Release throws instead of returning a code. The actual work, including the sidecar fds
        // kept in activeSidecarFds, is handed to FDHelper together with a
        // ReleaseContainerDescriptor wrapper around this module.
        AsyncFunction("releaseContainerDescriptor") { descriptor: Double ->
            if (!isNativeLoaded) {
                throw Exception("ERR_NATIVE_NOT_LOADED: Native library not loaded")
            }
            FDHelper.safeNativeRelease(descriptor.toLong(), activeSidecarFds, ReleaseContainerDescriptor(this@NexaCoreModule))
        }

        AsyncFunction("getEvidence") { descriptor: Double ->
            if (!isNativeLoaded) {
                throw Exception("ERR_NATIVE_NOT_LOADED: Native library not loaded")
            }
            try {
                // Any exception from native code is rethrown with the ERR_EVIDENCE_BUFFER_OVERFLOW
                // prefix, whatever its cause.
                return@AsyncFunction nativeGetEvidence(descriptor.toLong())
            } catch (e: Throwable) {
                throw Exception("ERR_EVIDENCE_BUFFER_OVERFLOW: ${e.message ?: "Native evidence retrieval failed"}")
            }
        }

        // The JSON string is written to the app's files directory exactly as given, without
        // checking it. A missing context or a write error returns false.
        AsyncFunction("saveRecentFiles") { json: String ->
            val context = appContext.reactContext
            if (context != null) {
                try {
                    val file = File(context.filesDir, "recent_files.json")
                    file.writeText(json)
                    return@AsyncFunction true
                } catch (e: Throwable) {
                    return@AsyncFunction false
                }
            }
            return@AsyncFunction false
        }

        // Returns "[]" when there is no context, no saved file or a read error, so callers always
        // receive a JSON array string.
        AsyncFunction("loadRecentFiles") {
            val context = appContext.reactContext
            if (context != null) {
                try {
                    val file = File(context.filesDir, "recent_files.json")
                    if (file.exists()) {
                        return@AsyncFunction file.readText()
                    }
                    return@AsyncFunction "[]"
                } catch (e: Throwable) {
                    return@AsyncFunction "[]"
                }
            }
            return@AsyncFunction "[]"
        }

        // A file that does not exist counts as cleared and returns true. Otherwise the result of
        // the delete is returned.
        AsyncFunction("clearRecentFiles") {
            val context = appContext.reactContext
            if (context != null) {
                try {
                    val file = File(context.filesDir, "recent_files.json")
                    if (file.exists()) {
                        return@AsyncFunction file.delete()
                    }
                    return@AsyncFunction true
                } catch (e: Throwable) {
                    return@AsyncFunction false
                }
            }
            return@AsyncFunction false
        }

        // Each server gets a random UUID token that is placed in its URL. The content type is
        // guessed from the filename's extension and is "" when unknown. A port of zero or less
        // counts as a bind failure.
        AsyncFunction("startStreamServer") { descriptor: Double, size: Double, filename: String ->
            if (!isNativeLoaded || descriptor <= 0) {
                throw Exception("NATIVE_STREAM_SERVER_FAILED: Core library not loaded or invalid descriptor")
            }
            try {
                val token = java.util.UUID.randomUUID().toString()
                val server = LocalStreamHttpServer(
                    descriptor.toLong(),
                    size.toLong(),
                    java.net.URLConnection.guessContentTypeFromName(filename) ?: "",
                    token,
                    ReadRangeFunction(this@NexaCoreModule)
                )
                val port = server.start()
                if (port > 0) {
                    val url = "http://127.0.0.1:$port/stream?token=$token"
                    server.url = url
                    // The same server is stored under both its URL and its token, so
                    // stopStreamServer works with either key.
                    activeServers[url] = server
                    activeServers[token] = server
                    return@AsyncFunction url
                } else {
                    throw Exception("NATIVE_STREAM_SERVER_FAILED: Server socket failed to bind port")
                }
            } catch (e: Throwable) {
                throw Exception("NATIVE_STREAM_SERVER_FAILED: ${e.message ?: "Failed to start local stream server"}")
            }
        }

        // An unknown key does nothing. Once the server stops, both of its keys are removed so that
        // neither remains as a stale entry.
        AsyncFunction("stopStreamServer") { token: String ->
            val server = activeServers[token]
            if (server != null) {
                try {
                    server.stop()
                    if (server.token.isNotEmpty()) {
                        activeServers.remove(server.token)
                    }
                    if (server.url.isNotEmpty()) {
                        activeServers.remove(server.url)
                    }
                } catch (e: Throwable) {
                    throw Exception("NATIVE_STREAM_STOP_FAILED: ${e.message ?: "Failed to stop native stream server"}")
                }
            }
        }
    }

    // Track active local stream servers
    private val activeServers = java.util.concurrent.ConcurrentHashMap<String, LocalStreamHttpServer>()

    // Track sidecar FDs that need to stay open until container closes
    private val activeSidecarFds = java.util.concurrent.ConcurrentHashMap<Long, Int>()

    // Native methods
    private external fun nativeOpenContainer(path: String, fd: Int): Long
    /**
     * sidecarPath may be null. The open functions pass null when no sidecar path is available.
     */
    private external fun nativeOpenContainerWithSidecar(path: String, sidecarPath: String?, fd: Int): Long
    private external fun nativeVerifyContainer(descriptor: Long): Int
    private external fun nativeGetManifest(descriptor: Long): String
    private external fun nativeGetTrustStatus(descriptor: Long): Int
    /**
     * These are internal rather than private, so other classes in this module can call them,
     * unlike the private native methods.
     */
    internal external fun nativeReadRange(descriptor: Long, offset: Long, length: Int): ByteArray?
    internal external fun nativeReleaseContainerDescriptor(descriptor: Long)
    private external fun nativeGetEvidence(descriptor: Long): String
}
