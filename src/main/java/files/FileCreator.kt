/*
 * Puts file creation behind an interface; DefaultFileCreator maps each operation directly onto
 * java.io.File.
 */
package files

import java.io.File

/**
 * Creates the files that downloaded, decrypted and shared resources live in.
 */
interface FileCreator {
    /** The folder [name] under [parent], created when missing. */
    fun subDirectory(parent: File, name: String): File

    /** The file at [path]. */
    fun createFile(path: String): File

    /** Writes [bytes] to [fileName] in [directory], creating the folder, and gives the file back. */
    fun write(bytes: ByteArray, directory: File, fileName: String): File
}

class DefaultFileCreator : FileCreator {
    /**
     * The result of mkdirs is ignored: an existing folder and a failed creation both return the
     * File, and a failure only shows at the first write.
     */
    override fun subDirectory(parent: File, name: String): File = File(parent, name).apply { mkdirs() }

    /**
     * Only wraps the path; nothing is created on disk.
     */
    override fun createFile(path: String): File = File(path)

    override fun write(bytes: ByteArray, directory: File, fileName: String): File {
        directory.mkdirs()
        // writeBytes replaces any existing file of the same name.
        return File(directory, fileName).apply { writeBytes(bytes) }
    }
}
