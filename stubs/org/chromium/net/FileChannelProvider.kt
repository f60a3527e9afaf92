// Stand-in for the network library's provider of a file to upload.
package org.chromium.net

import java.io.IOException
import java.nio.channels.FileChannel

interface FileChannelProvider {
    @Throws(IOException::class)
    fun getChannel(): FileChannel
}
