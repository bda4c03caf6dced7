package com.midalio.iptv

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Runs stubs/server.py on a free port of 127.0.0.1 over a folder of [files] (name to content). */
class StubServer(files: Map<String, ByteArray>) : AutoCloseable {
    val folder: File = Files.createTempDirectory("stub").toFile()
    val port = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    private val process: Process

    init {
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        process = ProcessBuilder("python3", "stubs/server.py", folder.path, "$port", "jan", "tajne")
            .redirectErrorStream(true).redirectOutput(File(folder, "log.txt")).start()
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { File(folder, "log.txt").readText() }
            Thread.sleep(50)
        }
        System.setProperty("midalio.backup.url", "$base/kopia.php")
    }

    override fun close() {
        process.destroy()
        System.clearProperty("midalio.backup.url")
    }
}
