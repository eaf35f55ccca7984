/*
 * Serves one native-backed payload over loopback HTTP, gated by a token in the request line and
 * supporting a single byte range. start binds a socket and runs an accept thread that gives each
 * connection its own worker running handleClient. Each worker parses the request, checks the token
 * and streams bytes pulled through nativeReadRangeFn. The running flag and the client and thread
 * sets are shared by these threads and by stop, which clears the flag, closes sockets to unblock
 * I/O and waits for the workers.
 */
package com.midanix.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * nativeReadRangeFn receives the descriptor, a byte offset and a maximum length, and returns the
 * bytes read or null.
 */
class LocalStreamHttpServer(
    private val descriptor: Long,
    private val payloadSize: Long,
    private val mimeType: String,
    val token: String,
    private val nativeReadRangeFn: (Long, Long, Int) -> ByteArray?
) {
    private var serverSocket: ServerSocket? = null
    @Volatile private var isRunning = false
    var url: String = ""

    private val activeClients = ConcurrentHashMap.newKeySet<Socket>()
    private val activeThreads = ConcurrentHashMap.newKeySet<Thread>()

    @Throws(IOException::class)
    fun start(): Int {
        serverSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val port = serverSocket!!.localPort
        isRunning = true

        // The loop ends when accept throws, which happens once stop closes the server socket.
        val acceptThread = Thread {
            while (isRunning && serverSocket != null) {
                try {
                    val clientSocket = serverSocket?.accept() ?: break
                    val t = Thread { handleClient(clientSocket) }
                    activeThreads.add(t)
                    t.start()
                } catch (e: Throwable) {
                    break
                }
            }
        }
        activeThreads.add(acceptThread)
        acceptThread.start()
        return port
    }

    private fun handleClient(socket: Socket) {
        activeClients.add(socket)
        try {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // A connection that closes before sending a request line gets no response.
            val firstLine = reader.readLine() ?: return

            var requestToken: String? = null
            if (firstLine.contains("token=")) {
                val parts = firstLine.split("token=")
                if (parts.size > 1) {
                    // For "GET /?token=abc&x=1 HTTP/1.1", parts[1] is "abc&x=1 HTTP/1.1". Cutting
                    // at the space and then at "&" leaves "abc".
                    requestToken = parts[1].split(" ")[0].split("&")[0]
                }
            }

            var rangeStr: String? = null
            var line = reader.readLine()
            // Headers are consumed up to the blank line. The Range header name is matched
            // case-insensitively, and substring(6) skips "range:".
            while (line != null && line.isNotEmpty()) {
                val lowerLine = line.lowercase()
                if (lowerLine.startsWith("range:")) {
                    rangeStr = line.substring(6).trim()
                }
                line = reader.readLine()
            }

            val out = socket.getOutputStream()
            // A missing token is null and never equals the token string, so such requests get 403.
            if (requestToken == token) {
                var start = 0L
                var end = if (payloadSize > 0) payloadSize - 1 else 0L
                var hasRange = false

                // With payloadSize 1000, bytes=900- serves 900..999, bytes=-100 (the last 100 bytes)
                // serves 900..999, bytes=0-5000 is clamped to 0..999, and an unparsable start falls
                // back to 0.
                if (rangeStr != null && rangeStr.startsWith("bytes=")) {
                    val rangeParts = rangeStr.substring(6).split("-")
                    start = rangeParts[0].toLongOrNull() ?: 0L
                    if (rangeParts.size > 1 && rangeParts[1].isNotEmpty()) {
                        // For "bytes=-100" end is first set to 100. The suffix branch below then
                        // overrides both start and end.
                        end = rangeParts[1].toLongOrNull() ?: (payloadSize - 1)
                    }
                    val suffixLength = if (rangeParts[0].isEmpty() && rangeParts.size > 1) rangeParts[1].toLongOrNull() else null
                    if (suffixLength != null) {
                        start = (payloadSize - suffixLength).coerceAtLeast(0L)
                        end = payloadSize - 1
                    }
                    if (end >= payloadSize && payloadSize > 0) {
                        end = payloadSize - 1
                    }
                    hasRange = true
                }

                // With payloadSize 1000, "bytes=1000-" gives start 1000 and "bytes=500-400" gives
                // start above end; both are rejected with 416.
                if (start < 0 || (payloadSize > 0 && start >= payloadSize) || (hasRange && start > end)) {
                    val errorResp = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$payloadSize\r\nContent-Length: 0\r\n\r\n"
                    out.write(errorResp.toByteArray())
                    out.flush()
                    return
                }

                // A range 900..999 gives length 100. With no range, the whole payload is declared.
                val length = if (hasRange) end - start + 1 else payloadSize
                val status = if (hasRange) "HTTP/1.1 206 Partial Content" else "HTTP/1.1 200 OK"

                val response = StringBuilder()
                response.append("$status\r\n")
                response.append("Content-Type: ${if (mimeType.isNotEmpty()) mimeType else "application/octet-stream"}\r\n")
                response.append("Accept-Ranges: bytes\r\n")
                response.append("Content-Length: $length\r\n")
                response.append("Access-Control-Allow-Origin: *\r\n")
                if (hasRange) {
                    response.append("Content-Range: bytes $start-$end/$payloadSize\r\n")
                }
                response.append("\r\n")
                out.write(response.toString().toByteArray())
                out.flush()

                var currentOffset = start
                while (isRunning && currentOffset <= end) {
                    // Each read is capped at 1 MiB. A range 0..2999999 is read as 1048576, 1048576
                    // and then 902848 bytes.
                    val readSize = (end - currentOffset + 1).coerceAtMost(1024 * 1024).toInt()
                    val chunk = try { nativeReadRangeFn(descriptor, currentOffset, readSize) } catch (e: Throwable) { null }
                    // A failed read, an empty chunk or a stop request ends the body early.
                    if (chunk == null || chunk.isEmpty() || !isRunning) break
                    out.write(chunk)
                    currentOffset += chunk.size
                    // A chunk shorter than requested is taken as the end of the available data.
                    if (chunk.size < readSize) break
                }
                out.flush()
            } else {
                // Content-Length 13 matches the length of the "403 Forbidden" body.
                val errorResp = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\nContent-Length: 13\r\n\r\n403 Forbidden"
                out.write(errorResp.toByteArray())
                out.flush()
            }
        } catch (e: Throwable) {
            // Suppressed
        } finally {
            activeClients.remove(socket)
            try { socket.close() } catch (e: Throwable) {}
            // Removing the finished worker keeps stop from waiting on it.
            activeThreads.remove(Thread.currentThread())
        }
    }

    /**
     * Clearing the flag stops the loops. Closing the server socket ends accept, and closing client
     * sockets makes blocked reads and writes throw.
     */
    fun stop() {
        isRunning = false
        try { serverSocket?.close() } catch (e: Throwable) {}
        
        // Close all active clients to unblock reads or writes
        activeClients.forEach { try { it.close() } catch (e: Throwable) {} }
        activeClients.clear()

        // Join threads, waiting at most 500 ms for each
        activeThreads.forEach { thread ->
            if (thread != Thread.currentThread() && thread.isAlive) {
                // The calling thread is skipped so a worker that calls stop does not join itself.
                try { thread.join(500L) } catch (e: Throwable) {}
            }
        }

        val unverifiedThreads = activeThreads.filter { it != Thread.currentThread() && it.isAlive }
        if (unverifiedThreads.isNotEmpty()) {
            // Threads still alive after their join timeout turn into an exception. The thread set
            // is then left uncleared.
            throw Exception("NATIVE_STOP_TIMEOUT: ${unverifiedThreads.size} streaming worker threads failed to terminate within timeout")
        }
        
        activeThreads.clear()
    }
}
