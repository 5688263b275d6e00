package com.obridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * The whole program as it starts (Spring context, DICOM listener on the test port, schedulers), on the
 * test database, with the cloud stand-in running. All tests share this one context. dcmtk plays
 * the modality.
 */
@SpringBootTest(classes = PuruPacsAceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class PacsTestBase {

    static {
        // This runs at class load, before Spring builds the context, so the program starts with
        // the cloud ports already served.
        try {
            CloudStandIn.start();
        } catch (Exception e) {
            // A failed start makes the test class fail to load.
            throw new IllegalStateException(e);
        }
    }

    protected static final int DICOM_PORT = Integer.getInteger("test.dicom.port", 11112);
    /**
     * storescu addresses this AE title with -aec, so it must match the server's title.
     */
    protected static final String AE_TITLE = "PuruPacsAce";

    /** Runs a command, returning its exit code; output goes to the test log. */
    protected static int run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before the timed wait begins.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            // fail throws, so exitValue below is only read after a normal exit.
            fail("timed out: " + Arrays.toString(command));
        }
        System.out.println(String.join(" ", command) + "\n" + out);
        return p.exitValue();
    }

    /** Sends the files to the server as a modality does. */
    protected static void storescu(File... files) throws Exception {
        // The arguments are the called AE, the host and the port, followed by the files sent in
        // one association.
        List<String> cmd = new ArrayList<>(List.of("storescu", "-aec", AE_TITLE, "localhost", String.valueOf(DICOM_PORT)));
        for (File f : files) {
            cmd.add(f.getPath());
        }
        assertEquals(0, run(cmd.toArray(new String[0])));
    }

    /**
     * A small CT image (4x4, 16 bit) made with dcmtk's dump2dcm; each value may be null to leave
     * the attribute out.
     */
    protected static File dicomFile(Path dir, String patientId, String patientName, String studyUid, String studyId,
            String seriesUid, String sopUid, String modality, String studyDate) throws Exception {
        StringBuilder dump = new StringBuilder();
        dump.append("(0008,0016) UI =CTImageStorage\n");
        dump.append("(0008,0018) UI [").append(sopUid).append("]\n");
        // Only the study date is left out when null. Any other null is written into the dump as
        // text.
        if (studyDate != null) {
            dump.append("(0008,0020) DA [").append(studyDate).append("]\n");
        }
        // The accession number comes from the study ID, e.g. S43 gives ACC-S43.
        dump.append("(0008,0050) SH [ACC-").append(studyId).append("]\n");
        dump.append("(0008,0060) CS [").append(modality).append("]\n");
        dump.append("(0008,1030) LO [CT HEAD]\n");
        dump.append("(0008,103e) LO [AXIAL]\n");
        dump.append("(0010,0010) PN [").append(patientName).append("]\n");
        dump.append("(0010,0020) LO [").append(patientId).append("]\n");
        dump.append("(0010,0040) CS [M]\n");
        dump.append("(0020,000d) UI [").append(studyUid).append("]\n");
        dump.append("(0020,000e) UI [").append(seriesUid).append("]\n");
        dump.append("(0020,0010) SH [").append(studyId).append("]\n");
        dump.append("(0020,0011) IS [1]\n");
        // Rows and columns are 4, with 16 bits allocated, 12 stored, high bit 11 and unsigned
        // samples. The pixel data below must hold 16 words to fit this.
        dump.append("(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 4\n(0028,0011) US 4\n");
        dump.append("(0028,0100) US 16\n(0028,0101) US 12\n(0028,0102) US 11\n(0028,0103) US 0\n");
        dump.append("(7fe0,0010) OW 0000\\0100\\0200\\0300\\0400\\0500\\0600\\0700\\0800\\0900\\0a00\\0b00\\0c00\\0d00\\0e00\\0f00\n");
        Files.createDirectories(dir);
        // The files are named by SOP UID, so several instances can share one folder.
        Path txt = dir.resolve(sopUid + ".txt");
        Files.writeString(txt, dump.toString());
        File dcm = dir.resolve(sopUid + ".dcm").toFile();
        // The file is written as explicit VR little endian.
        assertEquals(0, run("dump2dcm", "--write-xfer-little", txt.toString(), dcm.getPath()));
        return dcm;
    }

    /** Polls until the value is non-null (the series scheduler runs every 5 s). */
    protected static <T> T await(Callable<T> value) throws Exception {
        // Polls every 500 ms for up to 60 s.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            T v = value.call();
            // FALSE counts as not reached, so a boolean condition can be awaited.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(500);
        }
        // fail always throws; the return is only there for the types.
        return fail("condition not reached in 60 s");
    }
}
