/*
 * Checks FileUtils on small files: splitting a file into numbered parts, the MD5 of a whole file
 * and of a byte range, and reading a range. It also checks that a download's resume offset kept in
 * a temp file is read back as a long.
 */
package com.daldario.client.utils;

import com.daldario.client.producer.SplitFileData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileUtilsTest {

    @Test
    void splitsAFileIntoContiguousNumberedPartsWithTheirMd5(@TempDir Path dir) throws Exception {
        File file = dir.resolve("f.bin").toFile();
        Files.write(file.toPath(), "abcdefghij".getBytes(StandardCharsets.US_ASCII));

        // 10 bytes at up to 4 per part need 3 parts. The loop checks that the parts start at 0,
        // follow each other with no gap and end at 10.
        long count = FileUtils.getSplitFileNum(file, 4);
        assertEquals(3, count);
        List<SplitFileData> parts = FileUtils.getMultiSplitFileData(file, (int) count);
        long next = 0;
        for (int i = 0; i < parts.size(); i++) {
            SplitFileData part = parts.get(i);
            assertEquals(i, part.getIndex());
            assertEquals(next, part.getStartPosition());
            assertTrue(part.getEndPosition() - part.getStartPosition() <= 4);
            next = part.getEndPosition();
        }
        assertEquals(file.length(), next);

        assertEquals("a925576942e94b2ef57a066101b48876", FileUtils.getFileMD5(file));
        assertEquals("e2fc714c4727ee9395f324cd2e7f331f", FileUtils.getFileMD5(file, 0, 4));
        // Ranges are end-exclusive: bytes 4 to 8 are the four letters e to h.
        assertArrayEquals("efgh".getBytes(StandardCharsets.US_ASCII), FileUtils.getFileData(file, 4, 8));
    }

    @Test
    void aDownloadResumesFromTheLastOffsetWritten(@TempDir Path dir) throws Exception {
        String tmp = dir.resolve("d_1.sys.pb.tmp").toString();
        FileUtils.writeTempFile(tmp, "4194304".getBytes(StandardCharsets.US_ASCII));
        FileUtils.writeTempFile(tmp, "8388608".getBytes(StandardCharsets.US_ASCII));
        // The later of the two offsets written is the one read back.
        assertEquals(8388608L, FileUtils.getLastLine(new File(tmp), StandardCharsets.UTF_8));
    }
}
